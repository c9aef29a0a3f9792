package com.pelnenor.face.verification.client.internal;

/**
 * An enum whose constants carry the native library's value.
 */
public interface NEnum {

	/**
	 * The native library's number for this constant; it need not equal ordinal().
	 */
	int getValue();
}
