/*
 * Loads the native verification library and declares native calls to pass it, and read back, an
 * Android context with its asset manager.
 */
package com.pelnenor.face.verification.client;

import android.content.Context;
import android.content.res.AssetManager;

final class NFaceVerificationClientJNI {
	public static final String DLL_NAME = "NFaceVerificationClient";

	static {
		// Load failures are only printed, so the class still initializes and the error shows up
		// only when a native method is called.
		try {
			System.loadLibrary(DLL_NAME);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public NFaceVerificationClientJNI() {}

	public static native Context getContext();

	public static native void setContext(Context context, AssetManager oAssetManager);

}
