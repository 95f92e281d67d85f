/*
 * Receives the HTTP status code and response message of a request.
 */
package com.mibevo.vidyocore.interfaces;

public interface CrudStateCallback {
	void onResponse(int httpCode, String responseMessage);
}
