/*
 * Wraps one Android legacy Camera as a VideoCaptureSource that produces NV21 preview frames. start
 * opens the camera on its own HandlerThread, applies the selected format, attaches a preview
 * callback with three reusable buffers and starts the preview. The callback copies each frame into
 * a queue that holds at most two frames, guarded by frameLock. getFrame blocks on that queue while
 * running is set, then stamps the frame with rotation and flip types worked out from sensor data
 * plus the selected format's dimensions. stop releases the camera and wakes any reader waiting in
 * getFrame, so start has to come before getFrame or stop.
 */
package com.pelnenor.face.verification.client;

import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.OrientationEventListener;

import com.pelnenor.face.verification.client.internal.NResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class NFaceVerificationCameraOld extends VideoCaptureSource {

	/**
	 * Message code that tells the camera thread's handler to open the camera.
	 */
	private static final int NFaceVerificationCameraOldMessageStart = 1;

	/**
	 * Android camera index, parsed from the string id given to the constructor.
	 */
	public int cameraId;
	public final int facing;
	public final int sensorOrientation;
	public NFaceVerificationImageFlipType rotationFlipType;
	public NFaceVerificationImageFlipType orientationFlipType;
	/**
	 * Volatile because it is assigned on the camera thread and read by the thread that called
	 * start.
	 */
	public volatile Camera camera;
	public SurfaceTexture surfaceTexture = null;

	/**
	 * Starts at -1, so orientation stays -1 until the sensor first reports a known angle.
	 */
	public int lastValidOrientation = -1;
	public int orientation = -1;

	/**
	 * Handshake lock: start waits on it while the camera thread opens the camera and notifies.
	 */
	public final Object startLock = new Object();
	public HandlerThread cameraThread = null;
	public final Object frameLock = new Object();
	/**
	 * Created by the first start and kept for the object's lifetime; at most two frames are queued
	 * at once.
	 */
	public ArrayList<NFaceVerificationCameraFrame> frameQueue = null;

	public volatile NVideoFormat format = null;
	public ArrayList<NVideoFormat> formats;

	/**
	 * A non-numeric id makes Integer.parseInt throw; facing and sensor orientation are read once
	 * here and never change.
	 */
	public NFaceVerificationCameraOld(String cameraID) {
		this.rotationFlipType = NFaceVerificationImageFlipType.UNSPECIFIED;
		this.orientationFlipType = NFaceVerificationImageFlipType.UNSPECIFIED;
		this.camera = null;
		this.formats = new ArrayList<>();
		this.cameraId = Integer.parseInt(cameraID);

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(this.cameraId, cameraInfo);

		this.facing = cameraInfo.facing;
		this.sensorOrientation = cameraInfo.orientation;

		// The camera index is also used as the texture name; start replaces this texture on each
		// run.
		surfaceTexture = new SurfaceTexture(this.cameraId);
	}

	public final class NFaceVerificationCameraOldThreadHandler extends Handler {

		public NFaceVerificationCameraOldThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case NFaceVerificationCameraOldMessageStart:
					// Opening and notifying under the same lock lets start wait on it without
					// missing the signal.
					synchronized (startLock) {
						// Camera callbacks are delivered to the looper of the thread that opened
						// the camera, so preview frames arrive on this handler thread and not the
						// caller's.
						camera = Camera.open(cameraId);
						startLock.notify();
					}
					break;
			}
		}
	}

	/**
	 * Created along with the object, so the client context must already be set when the camera is
	 * constructed.
	 */
	public OrientationEventListener orientationListener = new OrientationEventListener(NFaceVerificationClient.getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
		@Override
		public void onOrientationChanged(int orientation) {
			// An unknown reading keeps the last known angle instead of storing -1.
			if (orientation == ORIENTATION_UNKNOWN) {
				NFaceVerificationCameraOld.this.orientation = lastValidOrientation;
			} else {
				NFaceVerificationCameraOld.this.orientation = orientation;
				lastValidOrientation = orientation;
			}
		}
	};

	public final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			NFaceVerificationCameraFrame frame = new NFaceVerificationCameraFrame();

			// The data is copied first because the next line hands the same buffer back to the
			// camera for reuse with later frames.
			frame.data = data.clone();

			int frameOrientation = orientation;
			camera.addCallbackBuffer(data);
			synchronized (frameLock) {
				// keep at most two frames queued, dropping the oldest
				if (frameQueue.size() > 1) {
					frameQueue.remove(0);
				}

				frameQueue.add(frame);
				// Wakes one reader blocked in getFrame.
				frameLock.notify();
			}
		}

	};

	@Override
	public final NFaceVerificationCameraFrame getFrame() {
		NFaceVerificationCameraFrame frame = null;
		synchronized (frameLock) {
			// Returns null once running is false, either because start has not run or because stop
			// cleared it; interrupts are ignored and the wait repeats.
			while (running) {
				if (frameQueue.size() > 0) {
					frame = frameQueue.remove(0);
					break;
				} else {
					try {
						frameLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
		if (frame != null) {
			// Both flip types are computed only while UNSPECIFIED, so they are cached from the
			// first frame after start until the next start resets them.
			if (orientationFlipType == NFaceVerificationImageFlipType.UNSPECIFIED) {
				int orientation = this.orientation;
				int sensorOrientation = this.sensorOrientation;
				int displayOrientation = NFaceVerificationClient.getContext().getResources().getConfiguration().orientation;

				boolean mirror = (facing != Camera.CameraInfo.CAMERA_FACING_BACK);
				int imageRotation = 0;
				// Snaps the device angle to the nearest quarter turn; the -1 used before any valid
				// reading matches no range and stays 0.
				if (orientation >= 315 || (orientation >= 0 && orientation < 45)) {
					imageRotation = 0;
				} else if (orientation >= 45 && orientation < 135) {
					imageRotation = 90;
				} else if (orientation >= 135 && orientation < 225) {
					imageRotation = 180;
				} else if (orientation >= 225 && orientation < 315) {
					imageRotation = 270;
				}
				if (mirror) {
					// Worked example: a front camera with sensor orientation 270 and device angle
					// 100 gives 90, mirrored to 270, plus 270 makes 540, modulo 360 makes 180,
					// which selects ROTATE_180_FLIP_X in landscape.
					imageRotation = 360 - imageRotation;
				}
				imageRotation += sensorOrientation;
				imageRotation %= 360;
				if (mirror) { // flip X axis
					if (displayOrientation == Configuration.ORIENTATION_LANDSCAPE) { // horizontal device
						if (imageRotation != 180) {
							orientationFlipType = NFaceVerificationImageFlipType.ROTATE_NONE_FLIP_X;
						} else { // 180
							orientationFlipType = NFaceVerificationImageFlipType.ROTATE_180_FLIP_X;
						}
					} else {
						orientationFlipType = NFaceVerificationImageFlipType.ROTATE_270_FLIP_X;
					}
				} else { // no flip
					if (displayOrientation == Configuration.ORIENTATION_LANDSCAPE) { // horizontal device
						if (imageRotation != 180) {
							orientationFlipType = NFaceVerificationImageFlipType.ROTATE_NONE_FLIP_NONE;
						} else { // 180
							orientationFlipType = NFaceVerificationImageFlipType.ROTATE_180_FLIP_NONE;
						}
					} else {
						orientationFlipType = NFaceVerificationImageFlipType.ROTATE_90_FLIP_NONE;
					}
				}

			}

			if (rotationFlipType == NFaceVerificationImageFlipType.UNSPECIFIED) {
				// Negating and then taking the absolute value gives the same magnitude for front
				// cameras, so the result is sensorOrientation modulo 360 with the X flip chosen by
				// facing.
				int sensorOrientation = (facing != Camera.CameraInfo.CAMERA_FACING_BACK ? 0 - this.sensorOrientation : 0 + this.sensorOrientation);
				sensorOrientation = (sensorOrientation < 0 ? sensorOrientation * -1 : sensorOrientation) % 360;
				boolean xFlip = (facing != Camera.CameraInfo.CAMERA_FACING_BACK);
				switch (sensorOrientation) {
					case 0:
						rotationFlipType = (xFlip) ? NFaceVerificationImageFlipType.ROTATE_NONE_FLIP_X : NFaceVerificationImageFlipType.ROTATE_NONE_FLIP_NONE;
						break;
					case 90:
						rotationFlipType = (xFlip) ? NFaceVerificationImageFlipType.ROTATE_90_FLIP_X : NFaceVerificationImageFlipType.ROTATE_90_FLIP_NONE;
						break;
					case 180:
						rotationFlipType = (xFlip) ? NFaceVerificationImageFlipType.ROTATE_180_FLIP_X : NFaceVerificationImageFlipType.ROTATE_180_FLIP_NONE;
						break;
					case 270:
						rotationFlipType = (xFlip) ? NFaceVerificationImageFlipType.ROTATE_270_FLIP_X : NFaceVerificationImageFlipType.ROTATE_270_FLIP_NONE;
						break;
					// Any sensor orientation that is not a multiple of 90 is treated as no
					// rotation.
					default:
						rotationFlipType = (xFlip) ? NFaceVerificationImageFlipType.ROTATE_NONE_FLIP_X : NFaceVerificationImageFlipType.ROTATE_NONE_FLIP_NONE;
						break;
				}
			}
			frame.rotationFlipType = rotationFlipType.getValue();
			frame.orientationFlipType = orientationFlipType.getValue();
			// Dimensions and subtype come from the selected format, not from the preview size the
			// camera actually applied.
			frame.height = format.getHeight();
			frame.width = format.getWidth();
			frame.mediaSubType = format.getMediaSubType();
		} // if (frame != null)
		return frame;
	}

	@Override
	public final void start() {
		// Kept across restarts, so frames from an earlier run are cleared only by stop.
		if (frameQueue == null) {
			frameQueue = new ArrayList<>();
		}
		synchronized (startLock) {
			cameraThread = new HandlerThread("Camera: " + cameraId + " thread");
			cameraThread.start();

			Handler cameraHandler = new NFaceVerificationCameraOldThreadHandler(cameraThread.getLooper());
			cameraHandler.sendEmptyMessage(NFaceVerificationCameraOldMessageStart);
			try {
				// Waits at most ten seconds; an interrupt is reported as the last error and thrown
				// through NResult.check.
				startLock.wait(1000 * 10);
			} catch (InterruptedException e) {
				NResult.check(NResult.setLastError(e));
			}
		}
		// Relies on the camera thread having set camera before the wait ended.
		android.hardware.Camera.Parameters parameters = camera.getParameters();
		try {
			if (parameters.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			// Failures while reading or applying these parameters are caught below, and start
			// continues with whatever settings the camera keeps.
			parameters.setPreviewSize(format.getWidth(), format.getHeight());
			parameters.setPreviewFormat(ImageFormat.NV21);
			int[] pfr = { 0, 0 };
			pfr[0] = format.getFrameRate()[0];
			// Picks a supported range whose minimum equals the format's and keeps the one with the
			// larger or equal maximum. For example, {15000,15000} and then {15000,30000} end with
			// {15000,30000}.
			for (int[] parametersPfr : parameters.getSupportedPreviewFpsRange()) {
				if (parametersPfr[0] == pfr[0] && parametersPfr[1] >= pfr[1]) {
					pfr = parametersPfr;
				}
			}
			parameters.setPreviewFpsRange(pfr[0], pfr[1]);
			camera.setParameters(parameters);
		} catch (Throwable th) {
		}
		// The old texture is released and a new one attached, so each start gets its own preview
		// target.
		surfaceTexture.release();
		surfaceTexture = new SurfaceTexture(cameraId);
		try {
			camera.setPreviewTexture(surfaceTexture);
			camera.setPreviewCallbackWithBuffer(previewCallback);
		} catch (IOException e) {
			NResult.check(NResult.setLastError(e));
		}
		// Parameters are read again so that buffer sizes follow the preview size the camera
		// actually applied.
		parameters = camera.getParameters();
		int width = parameters.getPreviewSize().width;
		int height = parameters.getPreviewSize().height;
		// NV21 size is the full-resolution Y plane plus interleaved chroma at half width and half
		// height. For example, 640x480 gives 307200 + 2*320*240 = 460800 bytes.
		int size = width * height + 2 * (int) Math.ceil(width / 2.0) * (int) Math.ceil(height / 2.0);
		// Three buffers let the camera keep filling one while the callback copies another.
		for (int i = 0; i < 3; i++) {
			camera.addCallbackBuffer(new byte[size]);
		}
		orientationListener.enable();
		// Resetting both flip types forces getFrame to recompute them for the orientation at
		// this start.
		orientationFlipType = NFaceVerificationImageFlipType.UNSPECIFIED;
		rotationFlipType = orientationFlipType;
		camera.startPreview();
	    running = true;
	}

	@Override
	public final void stop() {
		// Requires a started camera, because every call here goes through camera.
		camera.stopPreview();
		camera.setPreviewCallbackWithBuffer(null);
		camera.setPreviewCallback(null);
		surfaceTexture.release();
		camera.release();
		camera = null;
		if (cameraThread != null) {
			// Quitting the looper ends the camera thread that opened the camera.
			cameraThread.quit();
			cameraThread = null;
		}
		orientationListener.disable();
		// Clearing running and waking the readers makes getFrame exit its loop and return
		// null.
		running = false;
		synchronized (frameLock) {
			if (frameQueue != null && !frameQueue.isEmpty()) {
				Iterator<NFaceVerificationCameraFrame> i = frameQueue.iterator();
				while (i.hasNext()) {
					i.next();
					i.remove();
				}
			}
			// notifyAll wakes every waiting reader, and each then sees running as false.
			frameLock.notifyAll();
		}
	}

	@Override
	public final NVideoFormat getFormat() {
		return format;
	}

	@Override
	public final void setFormat(NVideoFormat value) {
		// Stores the matching element from formats, not the caller's object; a value that equals
		// no listed format throws.
		for (NVideoFormat format : formats) {
			if (value.equals(format)) {
				this.format = format;
				return;
			}
		}
		throw new IllegalArgumentException("Format does not exist");
	}

	@Override
	public final String getName() {
		// Any facing other than front is named Rear.
		return "Camera (" + (facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "Front" : "Rear") + ")";
	}

	@Override
	public final NVideoFormat[] getFormats() {
		// Returns a new array each call, though its elements are the same format objects held in
		// formats.
		return formats.toArray(new NVideoFormat[formats.size()]);
	}

}
