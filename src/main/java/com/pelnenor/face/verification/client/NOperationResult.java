/*
 * Turns a native operation-result handle into plain Java values. The superclass constructor
 * receives the handle first. This constructor then copies the template, the token image, both JPEG
 * 2000 byte arrays and the matching score into public fields, and passes the handle to
 * NResult.unrefHandle. The getters only return those stored fields, so nothing touches the handle
 * after construction. Each read method goes through a JNA-bound native function and NResult.check.
 */
package com.pelnenor.face.verification.client;

import android.graphics.Bitmap;

import com.pelnenor.face.verification.client.internal.HNObject;
import com.pelnenor.face.verification.client.internal.NResult;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.Buffer;
import java.nio.IntBuffer;

public class NOperationResult extends NCapturePreview {

	public byte[] template;
	public Bitmap tokenImage;
	public byte[] imageJpeg2K;
	public byte[] tokenImageJpeg2K;
	public int matchingScore;

	static {
		Native.register(NOperationResult.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	public NOperationResult(HNObject handle) {
		super(handle);
		// The finally block unrefs the handle whether all five reads succeed or one throws; if one
		// throws, the exception leaves the constructor and no object is returned.
		try {
			template = readTemplate(handle);
			tokenImage = readTokenImage(handle);
			imageJpeg2K = readImageJpeg2K(handle);
			tokenImageJpeg2K = readTokenImageJpeg2K(handle);
			matchingScore = readMatchingScore(handle);
		} finally {
			NResult.unrefHandle(handle);
		}
	}

	/**
	 * Native.register above binds each of these static natives to the library function of the same
	 * name; each returns a status int that callers pass to NResult.check.
	 */
	private static native int NFaceVerificationClientResultCopyTokenImageToData(HNObject handle, IntByReference height, IntByReference width, Buffer data);
	private static native int NFaceVerificationClientResultGetImageJpeg2K(HNObject handle, PointerByReference data, IntByReference size);
	private static native int NFaceVerificationClientResultGetMatchingScore(HNObject handle, IntByReference score);
	private static native int NFaceVerificationClientResultGetTemplate(HNObject handle, PointerByReference data, IntByReference size);
	private static native int NFaceVerificationClientResultGetTokenImageJpeg2K(HNObject handle, PointerByReference data, IntByReference size);

	/**
	 * The native call fills a pointer and a byte count, which NResult.pointerByRefToByteArray
	 * turns into a Java array.
	 */
	public final byte[] readImageJpeg2K(HNObject handle) {
		PointerByReference data = new PointerByReference();
		IntByReference size = new IntByReference();
		NResult.check(NFaceVerificationClientResultGetImageJpeg2K(handle, data, size));
		return NResult.pointerByRefToByteArray(data, size.getValue());
	}

	/**
	 * The score is returned exactly as the native side wrote it, with no scaling here.
	 */
	public final int readMatchingScore(HNObject handle) {
		IntByReference score = new IntByReference();
		NResult.check(NFaceVerificationClientResultGetMatchingScore(handle, score));
		return score.getValue();
	}

	public final byte[] readTemplate(HNObject handle) {
		PointerByReference data = new PointerByReference();
		IntByReference size = new IntByReference();
		NResult.check(NFaceVerificationClientResultGetTemplate(handle, data, size));
		return NResult.pointerByRefToByteArray(data, size.getValue());
	}

	/**
	 * Calls the native copy twice: first with a null buffer only to learn the size, then into an
	 * int array of that size. The native function takes height before width.
	 */
	public final Bitmap readTokenImage(HNObject handle) {
		IntByReference width = new IntByReference(), height = new IntByReference();
		NResult.check(NFaceVerificationClientResultCopyTokenImageToData(handle, height, width, null));
		// A zero width or height means there is no token image, so null is returned;
		// Bitmap.createBitmap would reject a zero dimension.
		if ((width.getValue() == 0) || (height.getValue() == 0))
			return null;
		// One packed ARGB int per pixel, e.g. a 480 by 640 image needs 307,200 ints, which the
		// second call fills and createBitmap reads as ARGB_8888.
		int[] pixels = new int[width.getValue() * height.getValue()];
		NResult.check(NFaceVerificationClientResultCopyTokenImageToData(handle, height, width, IntBuffer.wrap(pixels)));
		return Bitmap.createBitmap(pixels, width.getValue(), height.getValue(), Bitmap.Config.ARGB_8888);
	}

	public final byte[] readTokenImageJpeg2K(HNObject handle) {
		PointerByReference data = new PointerByReference();
		IntByReference size = new IntByReference();
		NResult.check(NFaceVerificationClientResultGetTokenImageJpeg2K(handle, data, size));
		return NResult.pointerByRefToByteArray(data, size.getValue());
	}

	/**
	 * Getters hand out the stored arrays themselves, not copies, so a change one caller makes is
	 * seen by every later caller.
	 */
	public final byte[] getImageJpeg2K() {
		return imageJpeg2K;
	}

	public final int getMatchingScore() {
		return matchingScore;
	}

	public final byte[] getTemplate() {
		return template;
	}

	public final Bitmap getTokenImage() {
		return tokenImage;
	}

	public final byte[] getTokenImageJpeg2K() {
		return tokenImageJpeg2K;
	}
}
