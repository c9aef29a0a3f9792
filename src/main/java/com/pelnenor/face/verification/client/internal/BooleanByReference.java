package com.pelnenor.face.verification.client.internal;

import com.sun.jna.ptr.ByReference;

/**
 * JNA wrapper over bool pointer, stored as a native int.
 */
public class BooleanByReference extends ByReference {

	/**
	 * Create reference with value = false.
	 */
	public BooleanByReference() {
		this(false);
	}

	/**
	 * Create reference with provided value.
	 * 
	 * @param value
	 *            value to store in reference.
	 */
	public BooleanByReference(final boolean value) {
		// Four bytes, since the native bool is held as an int: Integer.SIZE / Byte.SIZE = 32 / 8.
		super(Integer.SIZE / Byte.SIZE);
		setValue(value);
	}

	/**
	 * Return set value.
	 * 
	 * @return set value.
	 */
	public boolean getValue() {
		// Any nonzero int reads as true, not only 1.
		return getPointer().getInt(0) != 0;
	}

	/**
	 * Stores provided value in memory.
	 * 
	 * @param value
	 *            value to store.
	 */
	public void setValue(final boolean value) {
		getPointer().setInt(0, value ? 1 : 0);
	}

}
