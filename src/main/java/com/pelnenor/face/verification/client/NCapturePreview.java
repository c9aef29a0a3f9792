/*
 * Takes a snapshot of one native capture-preview object. The constructor queries each attribute
 * through JNA-bound native getters and passes every returned status to NResult.check before using
 * any value. It then converts the raw integers, floats and bytes into enum sets, an Android Bitmap
 * and a Rect, and stores them in public fields. The image and bounding rectangle are read last,
 * through readImage and readBoundingRect, using the same handle. The handle itself is not kept, so
 * the getters only return the values copied at construction.
 */
package com.pelnenor.face.verification.client;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.pelnenor.face.verification.client.internal.HNObject;
import com.pelnenor.face.verification.client.internal.NResult;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.EnumSet;

/**
 * Represents capture preview.
 *
 */
public class NCapturePreview {

	static {
		// Binds every native static method of this class to the library named by
		// NFaceVerificationClient, so this has to succeed before any constructor can call them.
		Native.register(NCapturePreview.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	/**
	 * Built from a native int array that the constructor copies and then frees; it stays empty
	 * when the native side returns no array.
	 */
	public EnumSet<NIcaoWarningsExtended> icaoWarningsExtended;
	/**
	 * Decoded from a single int by NIcaoWarnings.getSet rather than from an array like the
	 * extended set.
	 */
	public EnumSet<NIcaoWarnings> icaoWarnings;
	public Rect boundingRectangle;
	public NStatus status;
	/**
	 * Decoded from one native int by NLivenessAction.getSet, so several actions can be present at
	 * once.
	 */
	public EnumSet<NLivenessAction> livenessActions;
	public float yaw;
	public float roll;
	public Bitmap image;
	public float pitch;
	public float livenessTargetYaw;
	public byte livenessScore;
	public byte quality;

	private native static int NFaceVerificationClientCapturePreviewGetIcaoWarnings(HNObject capturePreview, IntByReference value);

	/**
	 * Outputs a natively allocated int array plus its element count; the caller owns the array and
	 * must release it with NResult.free.
	 */
	private native static int NFaceVerificationClientCapturePreviewGetIcaoWarningsExtended(HNObject capturePreview, PointerByReference icaoWarningsExtendedValues, IntByReference count);

	private native static int NFaceVerificationClientCapturePreviewGetBoundingRect(HNObject capturePreview, IntByReference x, IntByReference y, IntByReference width, IntByReference height);

	private native static int NFaceVerificationClientCapturePreviewGetStatus(HNObject capturePreview, IntByReference value);

	private native static int NFaceVerificationClientCapturePreviewGetLivenessAction(HNObject capturePreview, IntByReference value);

	private native static int NFaceVerificationClientCapturePreviewGetYaw(HNObject capturePreview, FloatByReference value);

	private native static int NFaceVerificationClientCapturePreviewGetRoll(HNObject capturePreview, FloatByReference value);

	private native static int NFaceVerificationClientCapturePreviewGetPitch(HNObject capturePreview, FloatByReference value);

	private native static int NFaceVerificationClientCapturePreviewGetLivenessTargetYaw(HNObject capturePreview, FloatByReference value);

	private native static int NFaceVerificationClientCapturePreviewGetLivenessScore(HNObject capturePreview, ByteByReference value);

	private native static int NFaceVerificationClientCapturePreviewGetQuality(HNObject capturePreview, ByteByReference value);

	/**
	 * Takes height before width; a null pixel buffer only reports the dimensions, and a buffer of
	 * width*height ints receives the pixels.
	 */
	private native static int NFaceVerificationClientCapturePreviewCopyImageToData(HNObject capturePreview, IntByReference height, IntByReference width, Buffer pixels);

	/**
	 * All native reads happen here, so a failing status from any getter aborts construction before
	 * a partially filled preview escapes.
	 */
	public NCapturePreview(HNObject capturePreviewHandle) {
		IntByReference icaoWarningsValue = new IntByReference();
		IntByReference statusValue = new IntByReference();
		IntByReference livenessActionValue = new IntByReference();
		FloatByReference yawValue = new FloatByReference();
		FloatByReference rollValue = new FloatByReference();
		FloatByReference pitchValue = new FloatByReference();
		FloatByReference livenessTargetYawValue = new FloatByReference();
		ByteByReference livenessScoreValue = new ByteByReference();
		ByteByReference qualityValue = new ByteByReference();


		PointerByReference icaoWarningsExtendedValues = new PointerByReference();
		IntByReference icaoWarningsExtendedCount = new IntByReference();

		NResult.check(NFaceVerificationClientCapturePreviewGetIcaoWarnings(capturePreviewHandle, icaoWarningsValue));
		// Both the pointer and the count are filled by this one call and used together further
		// down.
		NResult.check(NFaceVerificationClientCapturePreviewGetIcaoWarningsExtended(capturePreviewHandle, icaoWarningsExtendedValues, icaoWarningsExtendedCount));
		NResult.check(NFaceVerificationClientCapturePreviewGetStatus(capturePreviewHandle, statusValue));
		NResult.check(NFaceVerificationClientCapturePreviewGetLivenessAction(capturePreviewHandle, livenessActionValue));
		NResult.check(NFaceVerificationClientCapturePreviewGetLivenessTargetYaw(capturePreviewHandle, livenessTargetYawValue));
		NResult.check(NFaceVerificationClientCapturePreviewGetYaw(capturePreviewHandle, yawValue));
		NResult.check(NFaceVerificationClientCapturePreviewGetRoll(capturePreviewHandle, rollValue));
		NResult.check(NFaceVerificationClientCapturePreviewGetPitch(capturePreviewHandle, pitchValue));
		NResult.check(NFaceVerificationClientCapturePreviewGetLivenessScore(capturePreviewHandle, livenessScoreValue));
		NResult.check(NFaceVerificationClientCapturePreviewGetQuality(capturePreviewHandle, qualityValue));

		int[] icaoWarningsExtendedArray;
		icaoWarningsExtended = EnumSet.noneOf(NIcaoWarningsExtended.class);
		// A null pointer means no array was allocated, so there is nothing to copy or free and the
		// set stays empty.
		if (icaoWarningsExtendedValues.getValue() != null) {
			// Copies count ints starting at offset 0 into a Java array, so the native memory can
			// be released right after the loop.
			icaoWarningsExtendedArray = icaoWarningsExtendedValues.getValue().getIntArray(0L, icaoWarningsExtendedCount.getValue());
			for (int i = 0; i < icaoWarningsExtendedArray.length; i++) {
				// Values are added to an EnumSet, so a code that appears twice in the array is
				// stored only once.
				icaoWarningsExtended.add(NIcaoWarningsExtended.get(icaoWarningsExtendedArray[i]));
			}

			// Freed only after the copy, because getIntArray reads straight from the native
			// memory.
			NResult.free(icaoWarningsExtendedValues.getValue());
		}

		icaoWarnings = NIcaoWarnings.getSet(icaoWarningsValue.getValue());
		status = NStatus.get(statusValue.getValue());
		livenessActions = NLivenessAction.getSet(livenessActionValue.getValue());
		yaw = yawValue.getValue();
		roll = rollValue.getValue();
		pitch = pitchValue.getValue();
		livenessTargetYaw = livenessTargetYawValue.getValue();
		livenessScore = livenessScoreValue.getValue();
		quality = qualityValue.getValue();

		// The image and rectangle come from their own helpers because each needs more than one
		// output value or more than one native call.
		image = readImage(capturePreviewHandle);
		boundingRectangle = readBoundingRect(capturePreviewHandle);
	}

	/**
	 * Uses a two-call pattern: the first call passes a null buffer to learn the size, and the
	 * second fills an int array of that size.
	 */
	public final Bitmap readImage(HNObject capturePreviewHandle) {
		IntByReference heightRef = new IntByReference();
		IntByReference widthRef = new IntByReference();
		NResult.check(NFaceVerificationClientCapturePreviewCopyImageToData(capturePreviewHandle, heightRef, widthRef, null));
		int height = heightRef.getValue();
		int width = widthRef.getValue();
		Bitmap bitmap = null;
		// A zero width or height means there is no image, and the method returns null instead of
		// creating an empty Bitmap.
		if (height != 0 && width != 0) {
			// One int per ARGB pixel; a 640x480 preview needs 307200 ints.
			int[] data = new int[width * height];
			// The same height and width references are passed again, so the native side sees the
			// sizes the buffer was allocated for.
			NResult.check(NFaceVerificationClientCapturePreviewCopyImageToData(capturePreviewHandle, heightRef, widthRef, IntBuffer.wrap(data)));
			// Bitmap.createBitmap copies the int array into a new immutable ARGB_8888 bitmap with
			// those dimensions.
			bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}

	/**
	 * Converts the native x/y/width/height form into Android's left/top/right/bottom Rect.
	 */
	public final Rect readBoundingRect(HNObject capturePreviewHandle) {
		IntByReference srcRectX = new IntByReference();
		IntByReference srcRectY = new IntByReference();
		IntByReference srcRectHeight = new IntByReference();
		IntByReference srcRectWidth = new IntByReference();

		// The width reference comes before the height reference, matching the native parameter
		// order x, y, width, height.
		NResult.check(NFaceVerificationClientCapturePreviewGetBoundingRect(capturePreviewHandle, srcRectX, srcRectY, srcRectWidth, srcRectHeight));

		int left = srcRectX.getValue();
		int top = srcRectY.getValue();
		// For example, x=10, y=20, width=100 and height=50 give Rect(10, 20, 110, 70).
		int right = srcRectX.getValue() + srcRectWidth.getValue();
		int bottom = srcRectY.getValue() + srcRectHeight.getValue();
		return new Rect(left, top, right, bottom);
	}

	/**
	 * Each getter returns the field as set by the constructor, or as later reassigned through the
	 * public field.
	 */
	public final Rect getBoundingRectangle() {
		return boundingRectangle;
	}

	@Deprecated
	public EnumSet<NIcaoWarnings> getIcaoWarnings() {
		return icaoWarnings;
	}

	public EnumSet<NIcaoWarningsExtended> getIcaoWarningsExtended() {
		return icaoWarningsExtended;
	}

	public final Bitmap getImage() {
		return image;
	}

	public EnumSet<NLivenessAction> getLivenessAction() {
		return livenessActions;
	}

	public final byte getLivenessScore() {
		return livenessScore;
	}

	public final float getLivenessTargetYaw() {
		return livenessTargetYaw;
	}

	public final float getPitch() {
		return pitch;
	}

	public final byte getQuality() {
		return quality;
	}

	public final float getRoll() {
		return roll;
	}

	public final NStatus getStatus() {
		return status;
	}

	public final float getYaw() {
		return yaw;
	}
}
