package com.pelnenor.face.verification.client.internal;

import com.sun.jna.Native;
import com.sun.jna.ptr.ByReference;

/**
 * JNA wrapper over HNObject pointer.
 */
public final class HNObjectByReference extends ByReference {

	/**
	 * Create reference with value = null.
	 */
	public HNObjectByReference() {
		this(null);
	}

	/**
	 * Create reference with provided value.
	 * 
	 * @param value
	 *            value to store in reference.
	 */
	public HNObjectByReference(final HNObject value) {
		// One pointer-sized slot, which is 4 or 8 bytes depending on the platform.
		super(Native.POINTER_SIZE);
		setValue(value);
	}

	/**
	 * @return Stored value.
	 */
	public final HNObject getValue() {
		// Each call returns a new wrapper, so compare results with equals, not ==.
		return new HNObject(getPointer().getPointer(0L));
	}

	/**
	 * Stores provided pointer value in memory.
	 * 
	 * @param value
	 *            value to store.
	 */
	public final void setValue(final HNObject value) {
		// A null value stores a null pointer.
		getPointer().setPointer(0L, value == null ? null : value.getPointer());
	}

}
