package com.talvirio.privacyprotection.http;

/**
 * A request to the server failed: no connection, an IO error or a non-2xx answer.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
