/*
 * Signals a failed HTTP result with its status and error data; the message joins the given message
 * and the error data with a space.
 */
package com.evbetia.player.model.update;

public class HttpResultException extends Exception {
	int httpStatus;
	String errorData;
	
	public HttpResultException(int httpStatus, String message, String errorData) {
		super(message + " " + errorData);
		this.httpStatus = httpStatus;
		this.errorData = errorData;
	}

	public int getHttpStatus() {
		return httpStatus;
	}
	
	public String getErrorData() {
		return errorData;
	}
}
