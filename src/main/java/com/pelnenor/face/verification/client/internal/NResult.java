package com.pelnenor.face.verification.client.internal;

import com.pelnenor.face.verification.client.NException;
import com.pelnenor.face.verification.client.NFaceVerificationClient;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Class for manual marshalling and returning results from native library API.
 */
public class NResult {
	
	static {
		// Binds this class's native methods to the library when the class loads.
		Native.register(NResult.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}
	
	public static final int ERROR = -1;
	public static final int OK = 0;
	
	private static native int NFaceVerificationClientFree(Pointer handle);
	private static native int NFaceVerificationClientGetLastErrorMessage(PointerByReference lastErrorMessage, IntByReference lastErrorMessageLength);
	private static native int NFaceVerificationClientSetLastError(Pointer errorMessage, int errorMessageLength, Pointer stackTrace, int stackTraceLength);
	private static native int NFaceVerificationClientUnrefHandle(HNObject handle);
	
	/**
	 * Checks result and throws exception when error.
	 * @param result Result from native API.
	 * @return Result value.
	 */
	public static int check(int result) {
		// Negative results are errors; zero and positive results pass through as the value.
		if (result < 0) {
			final PointerByReference ppMessage = new PointerByReference();
			final IntByReference pMessageLength = new IntByReference();
			
			NFaceVerificationClientGetLastErrorMessage(ppMessage, pMessageLength);
			// The native message buffer is released inside pointerByRefToString.
			String message = pointerByRefToString(ppMessage);
			
			throw new NException(message, result);
		}
		return result;
	}
	
	/**
	 * Sets native library last error.
	 * @param t Throwable which caused error.
	 * @return Return {@link NResult#ERROR}
	 */
	public static int setLastError(Throwable t) {
		final String message = t.getMessage() != null ? t.getMessage() : t.toString();
		
		final StackTraceElement[] elements = t.getStackTrace();
		// A leading newline, then one "\tat frame" line per stack element, as printStackTrace
		// prints them.
		StringBuilder builder = new StringBuilder(256);
		builder.append('\n');
		for (StackTraceElement element : elements) {
			builder.append("\tat ");
			builder.append(element.toString());
			builder.append("\n");
		}
		String stackTrace = builder.toString();
		
		final Pointer pMessage = stringToPointer(message);
		final Pointer pStackTrace = stringToPointer(stackTrace);
		try {
        	// Both lengths are Java char counts of the strings.
        	NFaceVerificationClientSetLastError(pMessage, message.length(), pStackTrace, stackTrace.length());
        } finally {
        	if (!Platform.isWindows()) {
	            if (pMessage != Pointer.NULL) {
	                ((Memory) pMessage).close();
	            }
	            if (pStackTrace != Pointer.NULL) {
	                ((Memory) pStackTrace).close();
	            }
        	}
        }
		
		// Always ERROR, so a callback can return this call directly.
		return ERROR;
	}
	
	public static Pointer stringToPointer(String string) {
		// On Windows the wide buffer has room for the terminator, e.g. "abc" with a WCHAR_SIZE of
		// 2 gives 4 * 2 = 8 bytes; elsewhere Native.toByteArray adds the trailing zero.
		final int size = string.length() + 1;
		Pointer pointer = null;
		if (Platform.isWindows()) {
			pointer = new Memory(size * Native.WCHAR_SIZE);
			pointer.setWideString(0, string);
		} else {
			byte[] data = Native.toByteArray(string);
			pointer = new Memory(data.length);
			pointer.write(0, data, 0, data.length);
		}
		return pointer;
	}
	
	/**
	 * Frees memory using native library method.
	 * @param ptr Pointer to free.
	 */
	public static void free(final Pointer ptr) {
		// Null pointers are skipped; other memory goes back to the native library.
		if (ptr != Pointer.NULL) {
			NFaceVerificationClientFree(ptr);
		}
	}
	
	/**
	 * Returns byte array from {@link PointerByReference} with the given length.
	 * @param ppByte Pointer to array.
	 * @param length Length of array.
	 * @return Result byte array.
	 */
	public static byte[] pointerByRefToByteArray(PointerByReference ppByte, int length) {
		// A length of zero or less yields null, not an empty array; the buffer is freed either
		// way.
		byte[] result = length > 0 ? ppByte.getValue().getByteArray(0, length) : null;
		free(ppByte.getValue());
		return result;
	}
	
	/**
	 * Converts {@link PointerByReference} to string.
	 * @param ppString {@link PointerByReference} to marshall string from.
	 * @return Result string.
	 */
	public static String pointerByRefToString(PointerByReference ppString) {
		String result = null;
		if (ppString.getValue() != null) {
			// Wide on Windows, narrow elsewhere, matching stringToPointer.
			result = Platform.isWindows() ? ppString.getValue().getWideString(0) : ppString.getValue().getString(0);
			free(ppString.getValue());
		}
		return result;
	}
	
	/**
	 * Unrefs handle
	 * @param handle Handle to unref.
	 */
	public static void unrefHandle(HNObject handle) {
		// Only handles with non-null memory are unreferenced.
		if (handle != null && !handle.equals(HNObject.NULL)) {
			NFaceVerificationClientUnrefHandle(handle);
		}
	}
}
