/*
 * Unchecked exception that carries a numeric error code next to its message and has no cause.
 */
package com.pelnenor.face.verification.client;

/**
 * Represents an error exception.
 *
 */
public class NException extends RuntimeException {

	public int errorCode;

	public NException(String string, int errorCode) {
		super(string, null);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
