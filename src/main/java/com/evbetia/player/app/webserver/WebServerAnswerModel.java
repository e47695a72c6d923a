/*
 * Holds the HTTP status and JSON answer returned to the server. Each convert method wraps an inner
 * object under a single key, giving {"result": {...}} or {"error": {...}}. The inner object is
 * either the given one or {"message": text}, where the text defaults to the status description.
 * Convert methods return this, so construction and conversion chain in one expression, and the
 * answer stays null until one of them runs.
 */
package com.evbetia.player.app.webserver;

import com.google.gson.JsonObject;
import com.evbetia.player.util.Objects;
import fi.iki.elonen.NanoHTTPD;

public class WebServerAnswerModel {

    private static final String RESULT = "result";
    private static final String ERROR = "error";
    private static final String MESSAGE = "message";

    private NanoHTTPD.Response.Status answerType;
    private JsonObject answer;

    public WebServerAnswerModel(NanoHTTPD.Response.Status answerType) {
        this.answerType = answerType;
    }

    public NanoHTTPD.Response.Status getAnswerType() {
        return answerType;
    }

    /**
     * Changing the status does not rebuild the answer, so a message set earlier keeps the old
     * description.
     */
    public void setAnswerType(NanoHTTPD.Response.Status answerType) {
        this.answerType = answerType;
    }

    public JsonObject getAnswer() {
        return answer;
    }

    public WebServerAnswerModel convertResult() {
        JsonObject object = new JsonObject();
        object.addProperty(MESSAGE, answerType.getDescription());
        setAnswer(getMainJson(RESULT, object));
        return this;
    }

    public WebServerAnswerModel convertResult(String message) {
        JsonObject object = new JsonObject();
        object.addProperty(MESSAGE, message);
        setAnswer(getMainJson(RESULT, object));
        return this;
    }

    /**
     * The given object becomes the value under "result" with no message added.
     */
    public WebServerAnswerModel convertResult(JsonObject object) {
        setAnswer(getMainJson(RESULT, object));
        return this;
    }

    public WebServerAnswerModel convertError() {
        JsonObject object = new JsonObject();
        object.addProperty(MESSAGE, answerType.getDescription());
        setAnswer(getMainJson(ERROR, object));
        return this;
    }

    public WebServerAnswerModel convertError(String message) {
        JsonObject object = new JsonObject();
        object.addProperty(MESSAGE, message);
        setAnswer(getMainJson(ERROR, object));
        return this;
    }

    private JsonObject getMainJson(String mainKey, JsonObject object) {
        JsonObject answer = new JsonObject();
        answer.add(mainKey, object);
        return answer;
    }

    private void setAnswer(JsonObject answer) {
        this.answer = answer;
    }

    /**
     * Requires the exact same class and compares the status by identity, which holds for enum
     * constants, and the answers via Objects.equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || WebServerAnswerModel.class != obj.getClass()) {
            return false;
        }

        WebServerAnswerModel other = (WebServerAnswerModel) obj;

        return answerType == other.answerType &&
                Objects.equal(answer, other.answer);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(answerType, answer);
    }

    @Override
    public String toString() {
        Objects.ToStringHelperWrapper
                helper = Objects.toStringHelper(this);
        helper.add("answerType", answerType);
        helper.add("answer", answer);
        return helper.toString();
    }

}
