package com.pelnenor.face.verification.client.internal;

import com.sun.jna.NativeLibrary;

import java.util.Map;

public final class NativeLibraryEx {

	public static NativeLibrary getInstance(String name, Map<String, ?> options) {
		return NativeLibrary.getInstance(name, options);
	}
}
