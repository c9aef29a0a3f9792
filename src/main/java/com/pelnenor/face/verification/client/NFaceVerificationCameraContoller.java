/*
 * Exposes the device's cameras to native code through four JNA callbacks: listing camera names,
 * starting capture, stopping capture and fetching a frame. The constructor builds the callbacks
 * and turns each one into a native function pointer kept in a field. It then checks that an
 * Android context is set, that the API level is at least 19 and that camera permission is granted,
 * and fills the shared camera list with loadCameras. Every callback looks up its camera by name in
 * that list, returns 0 on success, and on any Throwable stores it through NResult.setLastError and
 * returns that code. Frame bytes go into one native buffer that is reused across calls.
 */
package com.pelnenor.face.verification.client;

import android.Manifest;
import android.hardware.Camera;
import android.os.Build;

import com.pelnenor.face.verification.client.internal.NResult;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Callback;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Iterator;

public final class NFaceVerificationCameraContoller {

	/**
	 * Stays null until the constructor's checks pass; findCamera and getCameraNames rely on it
	 * being set.
	 */
	public ArrayList<VideoCaptureSource> cameras;
	/**
	 * Owned by this controller and handed to native code as the frame pointer; it is replaced only
	 * when a frame is larger than its current size.
	 */
	public Memory frameMemory;
	public Pointer stopCapturingPointer;
	/**
	 * Callback objects are held in fields so they stay reachable; JNA callbacks that get
	 * garbage-collected can no longer be called from native code.
	 */
	public NFaceVerificationCameraContollerStopCapturingProc stopCapturingProc;
	public Pointer startCapturingPointer;
	public NFaceVerificationCameraContollerStartCapturingProc startCapturingProc;
	public Pointer getFramePointer;
	public NFaceVerificationClientCameraContollerGetFrameProc getFrameProc;
	public Pointer getCameraNamesPointer;
	public NFaceVerificationCameraContollerGetCameraNamesProc getCameraNamesProc;

	public NFaceVerificationCameraContoller() {
		this.stopCapturingProc = new NFaceVerificationCameraContollerStopCapturingProc() {
			@Override
			public int invoke(String cameraName) {
				try {
					// An unknown name makes findCamera throw, and the catch below turns that into
					// an error code for the native caller.
					VideoCaptureSource camera = findCamera(cameraName);
					camera.stop();
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};
		this.startCapturingProc = new NFaceVerificationCameraContollerStartCapturingProc() {
			@Override
			public int invoke(String cameraName) {
				try {
					VideoCaptureSource camera = findCamera(cameraName);
					camera.start();
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};
		this.getFrameProc = new NFaceVerificationClientCameraContollerGetFrameProc() {
			@Override
			public int invoke(String cameraName, IntByReference rotationFlipType, IntByReference orientationFlipType, IntByReference height, IntByReference width, IntByReference mediaSubType, PointerByReference pData, IntByReference dataLen) {
				try {
					VideoCaptureSource cameraSource = findCamera(cameraName);
					NFaceVerificationCameraFrame frame = cameraSource.getFrame();
					rotationFlipType.setValue(frame.rotationFlipType);
					orientationFlipType.setValue(frame.orientationFlipType);
					height.setValue(frame.height);
					width.setValue(frame.width);
					mediaSubType.setValue(frame.mediaSubType);

					long objectLen = frame.data.length;
					// Grows the buffer only when it is missing or too small; for example, a
					// 460800-byte frame after a 153600-byte one forces a new allocation, while
					// smaller frames reuse it.
					if ((frameMemory == null) || (frameMemory.size() < objectLen)) {
						frameMemory = new Memory(objectLen);
					}
					frameMemory.write(0, frame.data, 0, frame.data.length);
					// The pointer refers to controller-owned memory, so its contents remain valid
					// only until the next frame or reallocation overwrites them.
					pData.setValue(frameMemory);
					dataLen.setValue(frame.data.length);
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		this.getCameraNamesProc = new NFaceVerificationCameraContollerGetCameraNamesProc() {
			@Override
			public int invoke(PointerByReference camerasNames, IntByReference camerasCount) {
				try {
					// Each camera name goes into a native string array built by
					// NTypes.stringArrayToPointer, and its length is reported as the count.
					String[] names = getCameraNames(NFaceVerificationCameraContoller.this);
					camerasNames.setValue(NTypes.stringArrayToPointer(names));
					camerasCount.setValue(names.length);
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		cameras = null;
		frameMemory = null;

		// Pointers are created before the environment checks, so they exist even if construction
		// then throws.
		stopCapturingPointer = NTypes.getPointerForCallback(stopCapturingProc);
		startCapturingPointer = NTypes.getPointerForCallback(startCapturingProc);
		getFramePointer = NTypes.getPointerForCallback(getFrameProc);
		getCameraNamesPointer = NTypes.getPointerForCallback(getCameraNamesProc);

		// Each check throws, leaving cameras null and loadCameras never run.
		if (NFaceVerificationClient.getContext() == null)
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");

		NFaceVerificationClient.checkPermission(Manifest.permission.CAMERA);

		cameras = new ArrayList<VideoCaptureSource>();
		loadCameras();
	}

	/**
	 * Returns names in list order, or null when the list holds no cameras.
	 */
	public static String[] getCameraNames(NFaceVerificationCameraContoller controller) {
		String[] result = null;
		if (!controller.cameras.isEmpty()) {
			result = new String[controller.cameras.size()];
			for (int i = 0; i < controller.cameras.size(); i++) {
				result[i] = controller.cameras.get(i).getName();
			}
		}
		return result;
	}

	/**
	 * Linear search that returns the first source whose getName equals the requested name; no
	 * match ends in a RuntimeException.
	 */
	public final VideoCaptureSource findCamera(String cameraName) {
		Iterator<VideoCaptureSource> i = cameras.iterator();
		while (i.hasNext()) {
			VideoCaptureSource cs = i.next();
			if (cs.getName().equals(cameraName))
				return cs;
		}
		throw new RuntimeException("Camera not found");
	}

	/**
	 * Synchronized and guarded by isEmpty, so cameras are enumerated only once even if called
	 * again.
	 */
	public final synchronized void loadCameras() {
		if (cameras.isEmpty()) {
			NFaceVerificationCameraOld captureSource;
			// Each camera index becomes a source whose name string is that index, which the source
			// parses back into an int id.
			for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
				captureSource = new NFaceVerificationCameraOld(Integer.toString(i));
				// The camera is opened only long enough to read its parameters and is released
				// before the next index.
				Camera camera = android.hardware.Camera.open(captureSource.cameraId);
				android.hardware.Camera.Parameters parameters = camera.getParameters();
				for (android.hardware.Camera.Size s : parameters.getSupportedPreviewSizes()) {
					for (int[] pfr : parameters.getSupportedPreviewFpsRange()) {
						NVideoFormat format = new NVideoFormat();
						format.width = s.width;
						format.height = s.height;
						format.mediaSubType = NVideoFormat.NV21;
						// Only the lower bound of each fps range is kept, with a divisor of 1000,
						// matching Android's ranges scaled by 1000, so 24000 means 24 fps.
						format.setFrameRate(pfr[0], 1000);
						// Relies on NVideoFormat equality, so a size paired with ranges that share
						// a lower bound is added once.
						if (!captureSource.formats.contains(format)) {
							captureSource.formats.add(format);
						}
					}
				}

				// Among 640x480 formats, prefers the highest minimum rate that is at most 24000.
				// For example, rates 30000, 15000 and 24000 in that order pick 30000, then 15000
				// because 30000 is above the cap, and finally 24000.
				NVideoFormat chosenFormat = null;
				for (NVideoFormat format : captureSource.formats) {
					if (format.getWidth() == 640 && format.getHeight() == 480) {
						if (chosenFormat == null || (format.getFrameRate()[0] <= 24000 && (chosenFormat.getFrameRate()[0] > 24000 || chosenFormat.getFrameRate()[0] < format.getFrameRate()[0]))) {
							chosenFormat = format;
						}
					}
				}
				if (chosenFormat != null) {
					// The chosen entry is cloned, so later changes to the source's format do not
					// alter the entry in formats.
					captureSource.format = (NVideoFormat) chosenFormat.clone();
				}
				// Fallback when no 640x480 format exists: it uses the camera's current preview
				// size and the lower bound of its current fps range.
				if (captureSource.format == null) {
					captureSource.format = new NVideoFormat();
					captureSource.format.width = parameters.getPreviewSize().width;
					captureSource.format.height = parameters.getPreviewSize().height;
					captureSource.format.mediaSubType = NVideoFormat.NV21;
					int[] pfr = new int[2];
					parameters.getPreviewFpsRange(pfr);
					captureSource.format.setFrameRate(pfr[0], 1000);
				}
				camera.release();
				cameras.add(captureSource);
			}
		}
	}

	/**
	 * JNA callback interfaces need exactly one method, which native code calls through the
	 * matching function pointer.
	 */
	public interface NFaceVerificationCameraContollerStopCapturingProc extends Callback {
		int invoke(String cameraName);
	}

	public interface NFaceVerificationCameraContollerStartCapturingProc extends Callback {
		int invoke(String cameraName);
	}

	/**
	 * Output references are ordered height before width, and the pixel-format slot receives the
	 * frame's media subtype.
	 */
	public interface NFaceVerificationClientCameraContollerGetFrameProc extends Callback {
		int invoke(String cameraName, IntByReference rotationFlipType, IntByReference orientationFlipType, IntByReference height, IntByReference width, IntByReference pixelFormat, PointerByReference pData, IntByReference dataLen);
	}

	public interface NFaceVerificationCameraContollerGetCameraNamesProc extends Callback {
		int invoke(PointerByReference camerasNames, IntByReference camerasCount);
	}

}
