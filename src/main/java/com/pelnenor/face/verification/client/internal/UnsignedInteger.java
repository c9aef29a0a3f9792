/*
 * JNA integer type whose byte size and signedness the caller chooses.
 */
package com.pelnenor.face.verification.client.internal;

import com.sun.jna.IntegerType;

public class UnsignedInteger extends IntegerType {

	public UnsignedInteger(int size, boolean signed) {
		super(size, signed);
	}
}
