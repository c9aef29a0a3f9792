package com.pelnenor.face.verification.client.internal;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Base handle for native library objects.
 */
public final class HNObject extends PointerType {
	
	/**
	 * Shared handle with null memory; unrefHandle skips handles equal to it.
	 */
	public static final HNObject NULL = new HNObject();

	/**
	 * Initializes new instance associated with null memory.
	 */
	public HNObject() {
		super();
	}
	
	/**
	 * Initializes new instance associated with specified memory.
	 * 
	 * @param p the pointer.
	 */
	public HNObject(Pointer p) {
		super(p);
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		// A handle with null memory equals null, so it also equals NULL.
		if (obj == null) {
			return getPointer() == null;
		}

		if (obj instanceof HNObject) {
			final HNObject other = (HNObject) obj;
			Pointer pointer = other.getPointer();
			// Two null-memory handles are equal; otherwise the native addresses are compared.
			if (getPointer() == null) {
				return pointer == null;
			}

			return getPointer().equals(pointer);
		}

		return false;
	}
}
