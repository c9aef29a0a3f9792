package com.pelnenor.face.verification.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelnenor.face.verification.client.internal.BooleanByReference;
import com.pelnenor.face.verification.client.internal.HNObject;
import com.pelnenor.face.verification.client.internal.HNObjectByReference;
import com.pelnenor.face.verification.client.internal.NResult;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APIOptions;
import com.sun.jna.win32.W32APITypeMapper;

import java.io.Closeable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements Face Verification methods.
 * <p>
 * Requires the following permissions:
 * <ul>
 * 	<li>android.permission.CAMERA</li>
 * 	<li>android.permission.INTERNET</li>
 * </ul>
 * The context must be set with {@link #setContext(Context)} before the client is created.
 * <p>
 * To perform enrollment operation, call either:
 * <ul>
 * 	<li>{@link #startCreateTemplate()}, or</li>
 * 	<li>{@link #startImportImage(byte[])} for an image, or</li>
 * 	<li>{@link #startImportOldFVTemplate(byte[])} for old FV template.</li>
 * 	<li>{@link #startImportNTemplate(byte[])} for NTemplate.</li>
 * 	<li>{@link #startCreateTemplateForLegacyMoc} for MoC template.</li>
 * </ul>
 * To perform verification, call {@link #verify(byte[])} or
 * {@link #verify(byte[], byte[])}.
 *
 * @see #startCreateTemplate()
 * @see #startImportImage(byte[])
 * @see #startImportOldFVTemplate(byte[])
 * @see #startImportNTemplate(byte[])
 * @see #startCreateTemplateForLegacyMoc()
 * @see #verify(byte[])
 * @see #verify(byte[], byte[])
 */

public final class NFaceVerificationClient implements Closeable {

	// ===========================================================
	// Public static constants
	// ===========================================================

	public static final String CUSTOM_ACTION_STRING_EMPTY = " ";
	/**
	 * Used to join custom liveness action names into the single string passed to
	 * setLivenessCustomActionSequence.
	 */
	public static final String CUSTOM_ACTION_STRING_SEPARATOR = ",";

	/**
	 * Action names that can be combined into a custom liveness action sequence.
	 */
	public static final String CUSTOM_ACTION_STRING_TURN_LEFT = "turnLeft";
	public static final String CUSTOM_ACTION_STRING_TURN_RIGHT = "turnRight";
	public static final String CUSTOM_ACTION_STRING_TURN_UP = "turnUp";
	public static final String CUSTOM_ACTION_STRING_TURN_DOWN = "turnDown";
	public static final String CUSTOM_ACTION_STRING_TURN_WITH_TARGETS = "turnWithTargets";
	public static final String CUSTOM_ACTION_STRING_KEEP_STILL = "keepStill";
	public static final String CUSTOM_ACTION_STRING_MOVE_BACK = "moveBack";
	public static final String CUSTOM_ACTION_STRING_MOVE_CLOSER = "moveCloser";
	public static final String CUSTOM_ACTION_STRING_BLINK = "blink";

	/**
	 * Library name used to load the native library; it also serves as the log tag in setContext.
	 */
	public static final String DLL_NAME = "NFaceVerificationClient";
	/**
	 * setContext checks each of these permissions and logs an error for any that is denied; it
	 * does not throw.
	 */
	public static final String[] REQUIRED_PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.INTERNET };

	/**
	 * Decides both the library string options and how setCurrentCamera encodes camera names.
	 */
	public static final boolean IS_WINDOWS;
	/**
	 * Assigned once by the static initializer before the library is loaded; on non-Windows it
	 * refers to the shared W32APIOptions.ASCII_OPTIONS map.
	 */
	public static Map<String, Object> libraryOptions = null;
	public static final NativeLibrary NATIVE_LIBRARY;

	// ===========================================================
	// Fields
	// ===========================================================

	public NFaceVerificationCameraContoller cameraController;

	/**
	 * Read on every native preview callback; when it is null, previews are dropped without
	 * building an event.
	 */
	public NCapturePreviewListener mPreviewListener = null;

	// ===========================================================
	// Static initializer
	// ===========================================================

	static {
		// Any failure while loading or registering the library is wrapped as
		// ExceptionInInitializerError, so the class cannot be used at all if the native library is
		// unavailable.
		try {
			IS_WINDOWS = Platform.isWindows();
			if (IS_WINDOWS) {
				// On Windows the UNICODE mappers pass Java strings to native code as wide strings;
				// setCurrentCamera relies on this when it builds a wide-string buffer.
				libraryOptions = new HashMap<String, Object>() {
					{ put(Library.OPTION_TYPE_MAPPER, W32APITypeMapper.UNICODE); }
					{ put(Library.OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.UNICODE); }
				};
				// The calling convention is only overridden for 32-bit Windows; 64-bit Windows and
				// other platforms keep the default.
				if (!Platform.is64Bit()) {
					libraryOptions.put(Library.OPTION_CALLING_CONVENTION, StdCallLibrary.STDCALL_CONVENTION);
				}
			}
			else {
				// Non-Windows platforms use the ASCII options, so strings go to native code as
				// byte strings.
				libraryOptions = W32APIOptions.ASCII_OPTIONS;
			}
			// Every static native method in this class binds to this library through
			// Native.register, so its exported names must match the method names exactly.
			NATIVE_LIBRARY = NativeLibrary.getInstance(DLL_NAME, libraryOptions);
			Native.register(NFaceVerificationClient.class, NATIVE_LIBRARY);
		}
		catch (Throwable th) {
			throw new ExceptionInInitializerError(th);
		}
	}
	
	// ===========================================================
	// Public static methods
	// ===========================================================

	/**
	 * Checks that the current context has a permission.
	 * @param value The permission to check.
	 */
	public static void checkPermission(String value) {
		// The null check comes before the context lookup, so a null permission is reported as such
		// and not as a failure inside the platform call.
		if (value == null) {
			throw new NullPointerException("value");
		}

		int res = getContext().checkCallingOrSelfPermission(value);
		// Only PERMISSION_DENIED throws; any other result counts as granted.
		if (res == PackageManager.PERMISSION_DENIED) {
			throw new SecurityException(String.format("%s permission is denied", value));
		}
	}

	/**
	 * Returns the Android context.
	 * @return The current Android context.
	 */
	public static Context getContext() {
		// The context comes from NFaceVerificationClientJNI, so it is only available after
		// setContext has stored it there.
		return NFaceVerificationClientJNI.getContext();
	}

	/**
	 * Returns if logging is enabled.
	 * @return Whether logging is enabled.
	 */
	public static boolean getEnableLogging() {
		return NFaceVerificationClientGetEnableLogging();
	}

	/**
	 * @deprecated Use {@link #getNativeRevisionString()} instead.
	 * @return The native library revision.
	 */
	@Deprecated
	public static int getNativeRevision(){
		// The revision is returned through an out-parameter. A nonzero native result throws
		// through NResult.check before the value is read.
		IntByReference revision = new IntByReference();
		NResult.check(NFaceVerificationClientGetNativeRevision(revision));
		return revision.getValue();
	}
	
	/**
	 * @return The native library revision string.
	 */
	public static String getNativeRevisionString(){
		PointerByReference revision = new PointerByReference();
		IntByReference revisionLength = new IntByReference();
		// The returned length is not used; the string is read from the pointer alone.
		NResult.check(NFaceVerificationClientGetNativeRevisionString(revision, revisionLength));
		return NResult.pointerByRefToString(revision);
	}

	/**
	 * Sets the Android context.
	 * <p>
	 * The context must be provided before the
	 * {@link NFaceVerificationClient} class is used. Missing required
	 * permissions are logged:
	 * <ul>
	 * 	<li>android.permission.CAMERA</li>
	 * 	<li>android.permission.INTERNET</li>
	 * </ul>
	 * @param value The current Android context.
	 */
	public static void setContext(Context value) {
		// Dereferences value for its assets, so a null context throws NullPointerException before
		// anything is stored. The context is stored before the permission loop because
		// checkPermission reads it back through getContext.
		NFaceVerificationClientJNI.setContext(value, value.getAssets());
		for (String permission : REQUIRED_PERMISSIONS) {
			// A denied permission is only logged so that setting the context still succeeds; the
			// related camera or network calls may fail later.
			try {
				checkPermission(permission);
			} catch (Exception e) {
				Log.e(DLL_NAME, "Error: permission \"" + permission + "\" was not granted. " +
						"Please make sure this permission is defined in AndroidManifest.xml file.");
			}
		}
	}

	/**
	 * Enables or disables logging.
	 * @param value Whether logging should be enabled.
	 */
	public static void setEnableLogging(boolean value) {
		NFaceVerificationClientSetEnableLogging(value);
	}

	// ===========================================================
	// Static native methods
	// ===========================================================

	private static native void NFaceVerificationClientSetEnableLogging(boolean value);
	private static native boolean NFaceVerificationClientGetEnableLogging();
	
	private static native int NFaceVerificationClientGetNativeRevision(IntByReference version);
	private static native int NFaceVerificationClientGetNativeRevisionString(PointerByReference revision, IntByReference revisionLength);

	private static native int NFaceVerificationClientInitialize(int flags);
	private static native int NFaceVerificationClientUninitialize();

	// Verify related
	private static native int NFaceVerificationClientVerify(Buffer templateBuffer, int templateSize, HNObjectByReference result);
	private static native int NFaceVerificationClientVerifyAgainstNTemplate(Buffer templateBuffer, int templateSize, Buffer nTemplateBuffer, int nTemplateSize, HNObjectByReference result);
	private static native int NFaceVerificationClientForce();
	private static native int NFaceVerificationClientCancel();
	private static native int NFaceVerificationClientFVTemplateToMOCTemplate(Buffer templateBuffer, int templateSize, PointerByReference mocTemplateBuffer, IntByReference mocTemplateSize);
	private static native int NFaceVerificationClientFinishOperation(Buffer buffer, int bufferSize, HNObjectByReference result);

	// Enrollment
	private static native int NFaceVerificationClientStartCreateTemplate(PointerByReference templateBuffer, IntByReference templateSize);
	private static native int NFaceVerificationClientStartCreateTemplateForLegacyMoc(PointerByReference templateBuffer, IntByReference templateSize);
	private static native int NFaceVerificationClientStartImportImage(Buffer imageBuffer, int imageSize, PointerByReference templateBuffer, IntByReference templateSize);
	private static native int NFaceVerificationClientStartImportOldFVTemplate(Buffer templateBuffer, int templateSize, PointerByReference newTemplateBuffer, IntByReference newTemplateSize);
	private static native int NFaceVerificationClientStartImportNTemplate(Buffer nTemplateBuffer, int nTemplateSize, PointerByReference fvTemplateBuffer, IntByReference fvTemplateSize);

	// Reexctract & Check liveness
	private static native int NFaceVerificationClientStartCheckLiveness(PointerByReference imageBuffer, IntByReference imageSize);
	private static native int NFaceVerificationClientStartReextractTemplate(Buffer templateBuffer, int templateSize, PointerByReference newTemplateBuffer, IntByReference newTemplateSize);
	private static native int NFaceVerificationClientStartReextractTemplateFromImage(Buffer templateBuffer, int templateSize, Buffer imageBuffer, int imageSize, PointerByReference imageTemplateBuffer, IntByReference imageTemplateSize);

	// Parameters get
	private static native int NFaceVerificationClientGetAvailableCamera(int number, PointerByReference nameBuffer, IntByReference length);
	private static native int NFaceVerificationClientGetAvailableCameraCount(IntByReference count);
	private static native int NFaceVerificationClientGetCheckIcaoCompliance(BooleanByReference result);
	private static native int NFaceVerificationClientGetCurrentCamera(PointerByReference currentCameraBuffer, IntByReference length);
	private static native int NFaceVerificationClientGetCurrentMMAbisSubjectId(PointerByReference currentMMAbisSubjectIdBuffer, IntByReference length);
	private static native int NFaceVerificationClientGetDisallowMultipleFaces(BooleanByReference result);
	private static native int NFaceVerificationClientGetEnrollToMMAbis(BooleanByReference result);
	private static native int NFaceVerificationClientGetIcaoWarningExtendedThreshold(int index, ByteByReference result);
	private static native int NFaceVerificationClientGetIcaoWarningFilter(IntByReference result);
	private static native int NFaceVerificationClientGetIcaoWarningThreshold(int index, ByteByReference result);
	private static native int NFaceVerificationClientGetLivenessBlinkTimeout(IntByReference result);
	private static native int NFaceVerificationClientGetLivenessCustomActionSequence(PointerByReference result, IntByReference length);
	private static native int NFaceVerificationClientGetLivenessMode(IntByReference result);
	private static native int NFaceVerificationClientGetLivenessSeparateBlinkHysteresis(FloatByReference result);
	private static native int NFaceVerificationClientGetLivenessSeparateBlinkOcclusion(FloatByReference result);
	private static native int NFaceVerificationClientGetLivenessSeparateBlinkThreshold(FloatByReference result);
	private static native int NFaceVerificationClientGetLivenessThreshold(ByteByReference result);
	private static native int NFaceVerificationClientGetLivenessUsePassiveLiveness(BooleanByReference result);
	private static native int NFaceVerificationClientGetLivenessUseSeparateBlink(BooleanByReference result);
	private static native int NFaceVerificationClientGetMatchingThreshold(IntByReference result);
	private static native int NFaceVerificationClientGetPassiveLivenessQualityThreshold(ByteByReference result);
	private static native int NFaceVerificationClientGetPassiveLivenessSensitivityThreshold(ByteByReference result);
	private static native int NFaceVerificationClientGetQualityThreshold(ByteByReference result);
	private static native int NFaceVerificationClientGetTimeout(IntByReference result);
	private static native int NFaceVerificationClientGetUseManualCapturing(BooleanByReference result);

	// Parameters set
	private static native int NFaceVerificationClientSetCheckIcaoCompliance(boolean value);
	private static native int NFaceVerificationClientSetCurrentCamera(Pointer currentCameraBuffer, int length);
	private static native int NFaceVerificationClientSetCurrentMMAbisSubjectId(Pointer currentMMAbisSubjectIdBuffer, int length);
	private static native int NFaceVerificationClientSetDisallowMultipleFaces(boolean value);
	private static native int NFaceVerificationClientSetEnrollToMMAbis(boolean value);
	private static native int NFaceVerificationClientSetIcaoWarningExtendedThreshold(int index, byte value);
	private static native int NFaceVerificationClientSetIcaoWarningFilter(int value);
	private static native int NFaceVerificationClientSetIcaoWarningThreshold(int index, byte value);
	private static native int NFaceVerificationClientSetLivenessBlinkTimeout(int value);
	private static native int NFaceVerificationClientSetLivenessCustomActionSequence(Pointer customSequenceArray, int arrayLength);
	private static native int NFaceVerificationClientSetLivenessMode(int value);
	private static native int NFaceVerificationClientSetLivenessSeparateBlinkHysteresis(float value);
	private static native int NFaceVerificationClientSetLivenessSeparateBlinkOcclusion(float value);
	private static native int NFaceVerificationClientSetLivenessSeparateBlinkThreshold(float value);
	private static native int NFaceVerificationClientSetLivenessThreshold(byte value);
	private static native int NFaceVerificationClientSetLivenessUsePassiveLiveness(boolean value);
	private static native int NFaceVerificationClientSetLivenessUseSeparateBlink(boolean value);
	private static native int NFaceVerificationClientSetMatchingThreshold(int value);
	private static native int NFaceVerificationClientSetPassiveLivenessQualityThreshold(byte value);
	private static native int NFaceVerificationClientSetPassiveLivenessSensitivityThreshold(byte value);
	private static native int NFaceVerificationClientSetQualityThreshold(byte value);
	private static native int NFaceVerificationClientSetTimeout(int value);
	private static native int NFaceVerificationClientSetUseManualCapturing(boolean value);

	// Camera manipulations
	private static native int NFaceVerificationClientUpdateAndroidCameraList();
	private static native int NFaceVerificationClientSetGetCameraNamesProc(Pointer getCameraNamesProc);
	private static native int NFaceVerificationClientSetGetFrameProc(Pointer getFrameProc);
	private static native int NFaceVerificationClientSetStartCapturingProc(Pointer startCapturingProc);
	private static native int NFaceVerificationClientSetStopCapturingProc(Pointer stopCapturingProc);

	// Preview
	private static native int NFaceVerificationClientSetCapturePreviewCallback(Callback callback, Pointer userData);

	public interface NFaceVerificationClientCapturePreviewCallback extends Callback {
		int invoke(HNObject face, Pointer userData);
	}

	/**
	 * Runs on a native call. Any Throwable is caught and turned into an error code through
	 * NResult.setLastError, so no Java exception crosses the native boundary; 0 means success.
	 */
	public final NFaceVerificationClientCapturePreviewCallback previewCallback = new NFaceVerificationClientCapturePreviewCallback() {

		@Override
		public int invoke(HNObject face, Pointer userData) {
			try {
				// The listener field is read only once, before the event is built. When no
				// listener is set, no NCapturePreview is created for the face handle.
				NCapturePreviewListener listener = mPreviewListener;
				if (listener != null) {
					NCapturePreview data = new NCapturePreview(face);
					listener.capturePreview(new NCapturePreviewEvent(data));
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	// ===========================================================
	// Public methods
	// ===========================================================

	/**
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close() {
		// Closing delegates to release, which uninitializes the native library.
		release();
	}

	/**
	 * Gets available video formats for camera.
	 * @return The array of available video formats.
	 */
	public NVideoFormat[] getAvailableVideoFormats(){
		// The video format methods look up the camera by the current camera name each time, so
		// they follow any change made with setCurrentCamera.
		return cameraController.findCamera(getCurrentCamera()).getFormats();
	}

	/**
	 * Gets the current video format used by the camera.
	 * @return The currently used video format.
	 */
	public NVideoFormat getCurrentVideoFormat(){
		return cameraController.findCamera(getCurrentCamera()).getFormat();
	}

	/**
	 * Sets the video format for the camera to use.
	 * @param value The video format the camera will use.
	 */
	public void setCurrentVideoFormat(NVideoFormat value) {
		cameraController.findCamera(getCurrentCamera()).setFormat(value);
	}

	/**
	 * Creates a new instance of this {@link NFaceVerificationClient}.
	 * <p>Initializes the native library and registers the camera procedures.
	 * @param flags Initialization flags.
	 */
	public NFaceVerificationClient(int flags) {
		NResult.check(NFaceVerificationClientInitialize(flags));
		try{
			// The preview callback is registered right after initialization. previewCallback is a
			// final field held by this instance, so the callback object stays reachable while native
			// code may still call it.
			NResult.check(NFaceVerificationClientSetCapturePreviewCallback(previewCallback, null));

			cameraController = new NFaceVerificationCameraContoller();
			// The four camera procedures are handed to native code before the camera list is
			// updated, so the update can call back into the controller.
			NResult.check(NFaceVerificationClientSetStopCapturingProc(cameraController.stopCapturingPointer));
			NResult.check(NFaceVerificationClientSetStartCapturingProc(cameraController.startCapturingPointer));
			NResult.check(NFaceVerificationClientSetGetFrameProc(cameraController.getFramePointer));
			NResult.check(NFaceVerificationClientSetGetCameraNamesProc(cameraController.getCameraNamesPointer));

			NResult.check(NFaceVerificationClientUpdateAndroidCameraList());
		}
		catch(Throwable t){
			// A constructor that throws leaves the caller with no object to close, so the native
			// library initialized above is uninitialized here before the error is rethrown.
			release(); // If exception in constructor is thrown, close() is never called.
			throw t;
		}
	}
	
	/**
	 * Uninitializes the native library. The constructor also calls this when setup fails.
	 */
	public final void release() {
		NResult.check(NFaceVerificationClientUninitialize());
	}
	
	/**
	 * Cancels current operation.
	 */
	public void cancel() {
		NResult.check(NFaceVerificationClientCancel());
	}

	/**
	 * Finishes operation. Used when {@link #setUseManualExtraction(boolean)} is set to true.
	 * @param buffer The image bytes.
	 * @return The created operation result.
	 */
	public NOperationResult finishOperation(byte[] buffer) {
		HNObjectByReference result = new HNObjectByReference();
		// The array is wrapped rather than copied, and the native call gets its full length. A
		// null buffer throws NullPointerException at buffer.length.
		NResult.check(NFaceVerificationClientFinishOperation(ByteBuffer.wrap(buffer), buffer.length, result));
		return new NOperationResult(result.getValue());
	}

	/**
	 * Forces currently running verification operations to finish.
	 * @see #verify(byte[])
	 * @see #cancel()
	 */
	public void force() {
		NResult.check(NFaceVerificationClientForce());
	}

	/**
	 * Converts a FaceVerification template to a MoC template.
	 * @param fvTemplateBuffer Template.
	 * @return The converted template.
	 */
	public byte[] fvTemplateToMOCTemplate(byte[] fvTemplateBuffer) {
		PointerByReference mocTemplateBuffer = new PointerByReference();
		IntByReference mocTemplateSize = new IntByReference();
		// The MoC template is returned by the native side as a pointer and a size, then copied
		// into a Java array of mocTemplateSize bytes.
		NResult.check(NFaceVerificationClientFVTemplateToMOCTemplate(ByteBuffer.wrap(fvTemplateBuffer), fvTemplateBuffer.length, mocTemplateBuffer, mocTemplateSize));

		return NResult.pointerByRefToByteArray(mocTemplateBuffer, mocTemplateSize.getValue());
	}

	/**
	 * Gets available video capture device names.
	 * @return An array of available video capture device names.
	 * @see #setCurrentCamera(String)
	 * @see #getCurrentCamera()
	 */
	public String[] getAvailableCameraNames() {
		IntByReference count = new IntByReference();
		NResult.check(NFaceVerificationClientGetAvailableCameraCount(count));
		// The count is fetched once to size the array. Each name is then fetched by index from 0
		// to count - 1, and a count of 0 gives an empty array.
		String[] names = new String[count.getValue()];
		for (int i = 0; i < count.getValue(); i++) {
			PointerByReference name = new PointerByReference();
			IntByReference length = new IntByReference();
			NResult.check(NFaceVerificationClientGetAvailableCamera(i, name, length));
			names[i] = NResult.pointerByRefToString(name);
		}
		return names;
	}

	/**
	 * Gets whether ICAO compliance is checked when creating a template.
	 * @return Whether ICAO compliance is checked.
	 */
	public boolean getCheckIcaoCompliance() {
		BooleanByReference result = new BooleanByReference();
		NResult.check(NFaceVerificationClientGetCheckIcaoCompliance(result));
		return result.getValue();
	}

	/**
	 * Returns currently used camera's name.
	 * @return Current camera's name (device name).
	 * @see #setCurrentCamera(String)
	 * @see #getAvailableCameraNames()
	 */
	public String getCurrentCamera() {
		PointerByReference buffer = new PointerByReference();
		IntByReference length = new IntByReference();
		NResult.check(NFaceVerificationClientGetCurrentCamera(buffer, length));
		return NResult.pointerByRefToString(buffer);
	}

	/**
	 * Gets MegaMatcher subject id of current verification operation.
	 * @return MegaMatcher subject id.
	 */
	public String getCurrentMMAbisSubjectId() {
		PointerByReference buffer = new PointerByReference();
		IntByReference length = new IntByReference();
		NResult.check(NFaceVerificationClientGetCurrentMMAbisSubjectId(buffer, length));
		return NResult.pointerByRefToString(buffer);
	}

	/**
	 * Gets whether multiple faces on the captured image are disallowed.
	 * @return Whether multiple faces are disallowed.
	 */
	public boolean getDisallowMultipleFaces() {
		BooleanByReference result = new BooleanByReference();
		NResult.check(NFaceVerificationClientGetDisallowMultipleFaces(result));
		return result.getValue();
	}

	/**
	 * If enabled, enroll template to MegaMatcher.
	 */
	public boolean getEnrollToMMAbis() {
		BooleanByReference result = new BooleanByReference();
		NResult.check(NFaceVerificationClientGetEnrollToMMAbis(result));
		return result.getValue();
	}

	/**
	 * Gets confidence threshold for the specified ICAO extended warning.
	 * @param warning ICAO extended warning.
	 * @return Confidence threshold for the specified ICAO extended warning.
	 */
	public byte getIcaoWarningExtendedThreshold(NIcaoWarningsExtended warning) {
		ByteByReference result = new ByteByReference();
		// The enum's numeric value is passed as the native index.
		NResult.check(NFaceVerificationClientGetIcaoWarningExtendedThreshold(warning.getValue(), result));
		return result.getValue();
	}

	/**
	 * Gets ICAO warning filter. Warnings to filter are logically OR-ed enum
	 * {@link NIcaoWarnings} values.
	 */
	public EnumSet<NIcaoWarnings> getIcaoWarningFilter() {
		IntByReference value = new IntByReference();
		NResult.check(NFaceVerificationClientGetIcaoWarningFilter(value));
		// The native filter is a bit mask; it is split back into the set of NIcaoWarnings values
		// whose bits are present.
		return NTypes.getEnumSet(value.getValue(), NTypes.getEnumMap(NIcaoWarnings.class), NIcaoWarnings.class);
	}

	/**
	 * @deprecated Use getIcaoWarningFilter and getIcaoWarningExtendedThreshold instead.
	 * Gets confidence threshold for the specified ICAO warning.
	 * @param warning ICAO warning.
	 * @return Confidence threshold for the specified ICAO warning.
	 */
	@Deprecated
	public byte getIcaoWarningThreshold(NIcaoWarnings warning) {
		ByteByReference result = new ByteByReference();
		NResult.check(NFaceVerificationClientGetIcaoWarningThreshold(warning.getValue(), result));
		return result.getValue();
	}

	/**
	 * Gets the timeout for blink detection.
	 * 
	 * @return The timeout for blink detection.
	 */
	public int getLivenessBlinkTimeout() {
		IntByReference value = new IntByReference();
		NResult.check(NFaceVerificationClientGetLivenessBlinkTimeout(value));
		return value.getValue();
	}

	public String getLivenessCustomActionSequence() {
		PointerByReference buffer = new PointerByReference();
		IntByReference length = new IntByReference();
		NResult.check(NFaceVerificationClientGetLivenessCustomActionSequence(buffer, length));
		return NResult.pointerByRefToString(buffer);
	}

	/**
	 * Gets the current liveness mode.
	 * @return The currently used liveness mode.
	 */
	public NLivenessMode getLivenessMode() {
		IntByReference mode = new IntByReference();
		NResult.check(NFaceVerificationClientGetLivenessMode(mode));
		// The native integer is mapped back to an NLivenessMode through NLivenessMode.get.
		return NLivenessMode.get(mode.getValue());
	}

	/**
	 * Gets the hysteresis for separate eyes blink detection.
	 * 
	 * @return The blink hysteresis.
	 */
	@Deprecated
	public float getLivenessSeparateBlinkHysteresis() {
		FloatByReference value = new FloatByReference();
		NResult.check(NFaceVerificationClientGetLivenessSeparateBlinkHysteresis(value));
		return value.getValue();
	}

	/**
	 * Gets the occlusion level at which an eye is accepted as closed.
	 * 
	 * @return An occlusion level as a floating point value.
	 */
	@Deprecated
	public float getLivenessSeparateBlinkOcclusion() {
		FloatByReference value = new FloatByReference();
		NResult.check(NFaceVerificationClientGetLivenessSeparateBlinkOcclusion(value));
		return value.getValue();
	}

	/**
	 * Gets the threshold for separate eyes blink detection.
	 * 
	 * @return A floating point blink detection threshold value.
	 */
	@Deprecated
	public float getLivenessSeparateBlinkThreshold() {
		FloatByReference value = new FloatByReference();
		NResult.check(NFaceVerificationClientGetLivenessSeparateBlinkThreshold(value));
		return value.getValue();
	}

	/**
	 * Gets the liveness threshold.
	 * 
	 * @return The liveness threshold.
	 */
	public byte getLivenessThreshold() {
		ByteByReference result = new ByteByReference();
		NResult.check(NFaceVerificationClientGetLivenessThreshold(result));
		return result.getValue();
	}

	/**
	 * Gets whether passive liveness is used.
	 * 
	 * @return Whether passive liveness is used.
	 */
	@Deprecated
	public boolean getLivenessUsePassiveLiveness() {
		BooleanByReference value = new BooleanByReference();
		NResult.check(NFaceVerificationClientGetLivenessUsePassiveLiveness(value));
		return value.getValue();
	}

	/**
	 * Gets whether separate eye blink is used instead of both eyes blinking.
	 * 
	 * @return false (both eyes), true (separate eye blink).
	 */
	@Deprecated
	public boolean getLivenessUseSeparateBlink() {
		BooleanByReference value = new BooleanByReference();
		NResult.check(NFaceVerificationClientGetLivenessUseSeparateBlink(value));
		return value.getValue();
	}

	/**
	 * Gets the matching threshold.
	 * 
	 * @return the matching threshold score.
	 */
	public int getMatchingThreshold() {
		IntByReference value = new IntByReference();
		NResult.check(NFaceVerificationClientGetMatchingThreshold(value));
		return value.getValue();
	}

	/**
	 * Returns the quality threshold for passive liveness.
	 *
	 * @return The passive liveness quality threshold.
	 */
	public byte getPassiveLivenessQualityThreshold() {
		ByteByReference result = new ByteByReference();
		NResult.check(NFaceVerificationClientGetPassiveLivenessQualityThreshold(result));
		return result.getValue();
	}

	/**
	 * Returns the sensitivity threshold for passive liveness.
	 *
	 * @return The passive liveness sensitivity threshold.
	 */
	public byte getPassiveLivenessSensitivityThreshold() {
		ByteByReference result = new ByteByReference();
		NResult.check(NFaceVerificationClientGetPassiveLivenessSensitivityThreshold(result));
		return result.getValue();
	}

	/**
	 * Gets threshold used for collected face.
	 *
	 * @return The quality threshold.
	 */
	public byte getQualityThreshold() {
		ByteByReference result = new ByteByReference();
		NResult.check(NFaceVerificationClientGetQualityThreshold(result));
		return result.getValue();
	}

	public int getTimeout() {
		IntByReference value = new IntByReference();
		NResult.check(NFaceVerificationClientGetTimeout(value));
		return value.getValue();
	}

	public boolean getUseManualExtraction() {
		BooleanByReference value = new BooleanByReference();
		// The public manual-extraction name maps to the native manual-capturing setting.
		NResult.check(NFaceVerificationClientGetUseManualCapturing(value));
		return value.getValue();
	}

	/**
	 * Sets the preview listener.
	 */
	public final void setCapturePreviewListener(NCapturePreviewListener listener) {
		mPreviewListener = listener;
	}

	/**
	 * Sets whether ICAO compliance is checked when creating a template.
	 * @param value Whether ICAO compliance should be checked.
	 */
	public void setCheckIcaoCompliance(boolean value) {
		NResult.check(NFaceVerificationClientSetCheckIcaoCompliance(value));
	}

	/**
	 * Set the current camera.
	 * @param name The name of the camera for the client to use.
	 */
	public void setCurrentCamera(String name) {
		Pointer buffer; 
		int length = name.length() + 1;
		if (IS_WINDOWS) {
			// On Windows the name is written as a wide string, so the buffer is sized in WCHAR
			// units, not bytes, matching the UNICODE type mapper chosen in the static initializer.
			buffer = new Memory(length * Native.WCHAR_SIZE);
			buffer.setWideString(0, name);
		}
		else {
			// Elsewhere the string is converted with Native.toByteArray, which appends a
			// terminating zero byte, so the buffer length comes from the byte array rather than
			// from the character count.
			byte[] bytes = Native.toByteArray(name);
			buffer = new Memory(bytes.length);
			buffer.write(0, bytes, 0, bytes.length);
		}
		// length was name.length() + 1 to size the buffer with room for the terminator; the
		// pre-decrement passes the character count without it. For "cam0" the Windows buffer holds
		// 5 wide chars (10 bytes when WCHAR_SIZE is 2) and the native side receives 4.
		NResult.check(NFaceVerificationClientSetCurrentCamera(buffer, --length));
	}

	/**
	 * Sets MegaMatcher subject id of current verification operation.
	 * @param value MegaMatcher subject id.
	 */
	public void setCurrentMMAbisSubjectId(String value) {
		// The length passed is the character count from value.length(), without a terminator. A
		// null value throws NullPointerException when length() is called.
		NResult.check(NFaceVerificationClientSetCurrentMMAbisSubjectId(NTypes.stringToPointer(value), value.length()));
	}

	/**
	 * Sets whether multiple faces on the captured image are disallowed.
	 * @param value Whether multiple faces are disallowed.
	 */
	public void setDisallowMultipleFaces(boolean value) {
		NResult.check(NFaceVerificationClientSetDisallowMultipleFaces(value));
	}

	/**
	 * If enabled, enroll template to MegaMatcher.
	 */
	public void setEnrollToMMAbis(boolean value) {
		NResult.check(NFaceVerificationClientSetEnrollToMMAbis(value));
	}

	/**
	 * Sets confidence threshold for the specified ICAO extended warning.
	 * @param warning ICAO extended warning.
	 * @param value Confidence threshold for the specified ICAO extended warning.
	 */
	public void setIcaoWarningExtendedThreshold(NIcaoWarningsExtended warning, byte value) {
		NResult.check(NFaceVerificationClientSetIcaoWarningExtendedThreshold(warning.getValue(), value));
	}

	/**
	 * Sets ICAO warning filter. Warnings to filter are logically OR-ed enum
	 * {@link NIcaoWarnings} values.
	 * @param value ICAO warning filter. 
	 */
	public void setIcaoWarningFilter(EnumSet<NIcaoWarnings> value) {
		// The set is folded into one bit mask by OR-ing each warning value. For example, values 1
		// and 4 give 5, and an empty set gives 0.
		int warnings = 0;
		for (NIcaoWarnings warning : value) {
			warnings |= warning.getValue();
		}
		NResult.check(NFaceVerificationClientSetIcaoWarningFilter(warnings));
	}

	/**
	 * @deprecated Use setIcaoWarningFilter and setIcaoWarningExtendedThreshold instead.
	 * Sets confidence threshold for the specified ICAO warning.
	 * @param warning ICAO warning.
	 * @param value Confidence threshold for the specified ICAO warning.
	 */
	@Deprecated
	public void setIcaoWarningThreshold(NIcaoWarnings warning, byte value) {
		NResult.check(NFaceVerificationClientSetIcaoWarningThreshold(warning.getValue(), value));
	}

	/**
	 * Sets the timeout for blink detection.
	 * 
	 * @param value The timeout for blink detection.
	 */
	public void setLivenessBlinkTimeout(int value) {
		NResult.check(NFaceVerificationClientSetLivenessBlinkTimeout(value));
	}

	public void setLivenessCustomActionSequence(String value) {
		// The sequence is passed as one string together with its character count, e.g.
		// "blink,turnLeft" is sent with length 14.
		NResult.check(NFaceVerificationClientSetLivenessCustomActionSequence(NTypes.stringToPointer(value), value.length()));
	}

	/**
	 * Sets the liveness mode used by NFaceVerificationClient.
	 * 
	 * @param value The liveness mode to use.
	 */
	public void setLivenessMode(NLivenessMode value) {
		NResult.check(NFaceVerificationClientSetLivenessMode(value.getValue()));
	}

	/**
	 * Sets the hysteresis for separate eyes blink detection.
	 * 
	 * @param value A floating point blink hysteresis value.
	 */
	@Deprecated
	public void setLivenessSeparateBlinkHysteresis(float value) {
		NResult.check(NFaceVerificationClientSetLivenessSeparateBlinkHysteresis(value));
	}

	/**
	 * Sets the occlusion level at which an eye is accepted as closed.
	 * 
	 * @param value An occlusion level as a floating point value.
	 */
	@Deprecated
	public void setLivenessSeparateBlinkOcclusion(float value) {
		NResult.check(NFaceVerificationClientSetLivenessSeparateBlinkOcclusion(value));
	}

	/**
	 * Sets the threshold for separate eyes blink detection.
	 * 
	 * @param value A floating point blink detection threshold value.
	 */
	@Deprecated
	public void setLivenessSeparateBlinkThreshold(float value) {
		NResult.check(NFaceVerificationClientSetLivenessSeparateBlinkThreshold(value));
	}

	/**
	 * Sets the liveness threshold.
	 * 
	 * @param value The liveness threshold.
	 */
	public void setLivenessThreshold(byte value) {
		NResult.check(NFaceVerificationClientSetLivenessThreshold(value));
	}

	/**
	 * Sets whether passive liveness is used.
	 * 
	 * @param value true / false
	 */
	@Deprecated
	public void setLivenessUsePassiveLiveness(boolean value) {
		NResult.check(NFaceVerificationClientSetLivenessUsePassiveLiveness(value));
	}

	/**
	 * Sets whether separate eye blink is used instead of both eyes blinking.
	 * Set to: false (both eyes), true (separate eye blink).
	 * 
	 * @param value true / false
	 */
	@Deprecated
	public void setLivenessUseSeparateBlink(boolean value) {
		NResult.check(NFaceVerificationClientSetLivenessUseSeparateBlink(value));
	}

	/**
	 * Sets matching threshold.
	 * 
	 * @param value The matching threshold score.
	 */
	public void setMatchingThreshold(int value) {
		NResult.check(NFaceVerificationClientSetMatchingThreshold(value));
	}

	/**
	 * Sets the quality threshold for passive liveness.
	 *
	 * @param value The passive liveness quality threshold.
	 */
	public void setPassiveLivenessQualityThreshold(byte value) {
		NResult.check(NFaceVerificationClientSetPassiveLivenessQualityThreshold(value));
	}

	/**
	 * Sets the sensitivity threshold for passive liveness.
	 *
	 * @param value The passive liveness sensitivity threshold.
	 */
	public void setPassiveLivenessSensitivityThreshold(byte value) {
		NResult.check(NFaceVerificationClientSetPassiveLivenessSensitivityThreshold(value));
	}

	/**
	 * Sets threshold used for collected face.
	 *
	 * @param value The quality threshold.
	 */
	public void setQualityThreshold(byte value) {
		NResult.check(NFaceVerificationClientSetQualityThreshold(value));
	}

	public void setTimeout(int value) {
		NResult.check(NFaceVerificationClientSetTimeout(value));
	}

	public void setUseManualExtraction(boolean value) {
		NResult.check(NFaceVerificationClientSetUseManualCapturing(value));
	}

	/**
	 * Starts liveness check.
	 * 
	 * @return The resulting buffer.
	 */
	public byte[] startCheckLiveness() {
		PointerByReference resultBuffer = new PointerByReference();
		IntByReference resultSize = new IntByReference();
		// Like the other start methods, this blocks on the native call and copies the returned
		// pointer and size into a new Java array.
		NResult.check(NFaceVerificationClientStartCheckLiveness(resultBuffer, resultSize));

		return NResult.pointerByRefToByteArray(resultBuffer, resultSize.getValue());
	}

	/**
	 * Starts enrollment operation.
	 * <p>
	 * Use {@link #finishOperation(byte[]) finishOperation} to finish manual
	 * enrollment operation.</p>
	 * 
	 * @return Returns enrolled template buffer.
	 * 
	 * @see #setUseManualExtraction(boolean)
	 * @see #getUseManualExtraction()
	 */
	public byte[] startCreateTemplate() {
		PointerByReference templateBuffer = new PointerByReference();
		IntByReference templateSize = new IntByReference();
		NResult.check(NFaceVerificationClientStartCreateTemplate(templateBuffer, templateSize));

		return NResult.pointerByRefToByteArray(templateBuffer, templateSize.getValue());
	}

	/**
	 * Starts enrollment operation and creates a template for use with legacy MoC templates.
	 * 
	 * <p>
	 * Use {@link #finishOperation(byte[]) finishOperation} to finish manual
	 * enrollment operation.
	 * </p>
	 * 
	 * @return Returns enrolled template buffer.
	 * 
	 * @see #startCreateTemplate
	 * @see #setUseManualExtraction(boolean)
	 * @see #getUseManualExtraction()
	 */
	public byte[] startCreateTemplateForLegacyMoc() {
		PointerByReference templateBuffer = new PointerByReference();
		IntByReference templateSize = new IntByReference();
		NResult.check(NFaceVerificationClientStartCreateTemplateForLegacyMoc(templateBuffer, templateSize));

		return NResult.pointerByRefToByteArray(templateBuffer, templateSize.getValue());
	}

	/**
	 * Starts enrollment operation using supplied image.
	 * 
	 * @param imageBuffer Image source buffer.
	 * @return Returns enrolled template buffer.
	 * @see #setUseManualExtraction(boolean)
	 * @see #getUseManualExtraction()
	 */
	public byte[] startImportImage(byte[] imageBuffer) {
		PointerByReference templateBuffer = new PointerByReference();
		IntByReference templateSize = new IntByReference();
		NResult.check(NFaceVerificationClientStartImportImage(ByteBuffer.wrap(imageBuffer), imageBuffer.length, templateBuffer, templateSize));

		return NResult.pointerByRefToByteArray(templateBuffer, templateSize.getValue());
	}

	/**
	 * Starts enrollment operation using supplied NTemplate.
	 * 
	 * @param NTemplateBuffer NTemplate source buffer.
	 * @return Returns imported template buffer.
	 * @see #setUseManualExtraction(boolean)
	 * @see #getUseManualExtraction()
	 */
	public byte[] startImportNTemplate(byte[] NTemplateBuffer) {
		PointerByReference fvTemplateBuffer = new PointerByReference();
		IntByReference fvTemplateSize = new IntByReference();
		NResult.check(NFaceVerificationClientStartImportNTemplate(ByteBuffer.wrap(NTemplateBuffer), NTemplateBuffer.length, fvTemplateBuffer, fvTemplateSize));

		return NResult.pointerByRefToByteArray(fvTemplateBuffer, fvTemplateSize.getValue());
	}

	/**
	 * Starts operation with old template.
	 * 
	 * @param templateBuffer Old template source buffer.
	 * @return Returns imported template buffer.
	 * @see #setUseManualExtraction(boolean)
	 * @see #getUseManualExtraction()
	 */
	public byte[] startImportOldFVTemplate(byte[] templateBuffer) {
		PointerByReference newTemplateBuffer = new PointerByReference();
		IntByReference newTemplateSize = new IntByReference();
		NResult.check(NFaceVerificationClientStartImportOldFVTemplate(ByteBuffer.wrap(templateBuffer), templateBuffer.length, newTemplateBuffer, newTemplateSize));

		return NResult.pointerByRefToByteArray(newTemplateBuffer, newTemplateSize.getValue());
	}

	/**
	 * Reextracts supplied template.
	 * 
	 * @param oldTemplateBuffer Template source buffer.
	 * @return Reextracted template buffer.
	 */
	public byte[] startReextractTemplate(byte[] oldTemplateBuffer) {
		PointerByReference newTemplateBuffer = new PointerByReference();
		IntByReference newTemplateSize = new IntByReference();
		NResult.check(NFaceVerificationClientStartReextractTemplate(ByteBuffer.wrap(oldTemplateBuffer), oldTemplateBuffer.length, newTemplateBuffer, newTemplateSize));

		return NResult.pointerByRefToByteArray(newTemplateBuffer, newTemplateSize.getValue());
	}

	/**
	 * Reextracts supplied template from supplied image.
	 * 
	 * @param templateBuffer Template source buffer.
	 * @param imageBuffer Image source buffer.
	 * @return Reextracted template buffer.
	 */
	public byte[] startReextractTemplateFromImage(byte[] templateBuffer, byte[] imageBuffer) {
		PointerByReference imageTemplateBuffer = new PointerByReference();
		IntByReference imageTemplateSize = new IntByReference();
		NResult.check(NFaceVerificationClientStartReextractTemplateFromImage(ByteBuffer.wrap(templateBuffer), templateBuffer.length, ByteBuffer.wrap(imageBuffer), imageBuffer.length, imageTemplateBuffer, imageTemplateSize));

		return NResult.pointerByRefToByteArray(imageTemplateBuffer, imageTemplateSize.getValue());
	}

	/**
	 * Starts verification against single template.
	 * @param templateBuffer Template to verify against.
	 * @return {@link NOperationResult} structure containing information about current operation.
	 * @see #setUseManualExtraction(boolean)
	 * @see #getUseManualExtraction()
	 */
	public NOperationResult verify(byte[] templateBuffer) {
		// A null template is rejected here, before any native call, and the message names it
		// fvTemplate.
		if (templateBuffer == null) throw new NullPointerException("fvTemplate");
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(NFaceVerificationClientVerify(ByteBuffer.wrap(templateBuffer), templateBuffer.length, result));
		return new NOperationResult(result.getValue());
	}

	/**
	 * Starts verification of a FaceVerification template against an NTemplate.
	 * @param fvTemplateBuffer First template to verify against.
	 * @param nTemplateBuffer Second template to verify against.
	 * @return {@link NOperationResult} structure containing information about current operation.
	 * @see #setUseManualExtraction(boolean)
	 * @see #getUseManualExtraction()
	 */
	public NOperationResult verify(byte[] fvTemplateBuffer, byte[] nTemplateBuffer) {
		// Both templates are checked before any native work, so a null in either one throws
		// without starting an operation.
		if (fvTemplateBuffer == null) throw new NullPointerException("fvTemplate");
		if (nTemplateBuffer == null) throw new NullPointerException("nTemplate");
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(NFaceVerificationClientVerifyAgainstNTemplate(ByteBuffer.wrap(fvTemplateBuffer), fvTemplateBuffer.length, ByteBuffer.wrap(nTemplateBuffer), nTemplateBuffer.length, result));
		return new NOperationResult(result.getValue());
	}
}
