package com.pelnenor.face.verification.client;

/**
 * One camera frame as it is handed to the native library.
 */
public final class NFaceVerificationCameraFrame {

	public byte[] data;
	public int rotationFlipType;
	/**
	 * The turn that makes the frame upright; CameraDevice uses 7.
	 */
	public int orientationFlipType;
	public int height;
	public int width;
	public int mediaSubType;
}
