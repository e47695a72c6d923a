/*
 * Gson model of a login reply; tokenType is read but has no getter, so only the token is exposed.
 */
package com.evbetia.player.app.store.pricer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("tokenType")
    @Expose
    private String tokenType;

    public String getToken() {
        return token;
    }

}
