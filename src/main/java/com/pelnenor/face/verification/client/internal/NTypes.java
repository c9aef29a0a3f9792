/*
 * Marshals values between Java and the native library. It maps native int codes to enum constants
 * that implement NEnum, in two ways: a lookup map for single values, and bit masks for flag sets.
 * It also copies Java strings into native memory and prepares callbacks for native use. Build the
 * map with getEnumMap once, then pass it to getEnum or getEnumSet.
 */
package com.pelnenor.face.verification.client.internal;

import com.pelnenor.face.verification.client.NFaceVerificationClient;
import com.sun.jna.Callback;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods for NVerification native types.
 */
public class NTypes {
	
	static {
		Native.register(NTypes.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}
	
	/**
	 * Native threads calling back are attached as daemon threads, kept attached between calls, and
	 * placed in the thread group of whichever thread loaded this class.
	 */
	public static final CallbackThreadInitializer callbackThreadInitializer = new CallbackThreadInitializer(true, false, null, Thread.currentThread().getThreadGroup());
	
	private static native Pointer NFaceVerificationClientGetPointer(Callback nativeCallback);
	
	public static Pointer getPointerForCallback(Callback callback) {
		// The initializer is set before the callback is handed to native code, so native threads
		// that invoke it use these settings.
		Native.setCallbackThreadInitializer(callback, callbackThreadInitializer);
		return NFaceVerificationClientGetPointer(callback);
	}
	
	public static <E extends Enum<E> & NEnum> E getEnum(int value, Map<Integer, E> valueMap) {
		if (valueMap == null) {
			throw new NullPointerException("map");
		}
		E e = valueMap.get(value);
		if (e == null) {
			throw new IllegalArgumentException("value is an unknown NEnum value");
		}
		return e;
	}

	/**
	 * When two constants share a value, the later-declared constant overwrites the earlier one in
	 * the map.
	 */
	public static <E extends Enum<E> & NEnum> Map<Integer, E> getEnumMap(final Class<E> c) {
		Map<Integer, E> valueMap = new HashMap<Integer, E>();
		for (E e: EnumSet.allOf(c)) {
			valueMap.put(e.getValue(), e);
		}
		return valueMap;
	}

	/**
	 * For example, with keys 1 and 4, value 5 yields both constants, while value 7 throws because
	 * bit 2 matches no key. Value 0 gives an empty set, and a constant whose value is 0 is never
	 * added.
	 */
	public static <E extends Enum<E> & NEnum> EnumSet<E> getEnumSet(int value, Map<Integer, E> valueMap, final Class<E> c) {
		if (valueMap == null) {
			throw new NullPointerException("map");
		}
		EnumSet<E> set = EnumSet.noneOf(c);
		for (Map.Entry<Integer, E> e : valueMap.entrySet()) {
			if ((e.getKey() & value) != 0) {
				set.add(e.getValue());
			}
		}
		if (value != getValue(set)) {
			throw new IllegalArgumentException("value contains an unknown NEnum bit");
		}
		return set;
	}

	public static <E extends Enum<E> & NEnum> int getValue(EnumSet<E> set) {
		int result = 0;
		for (E e : set) {
			result |= e.getValue();
		}
		return result;
	}

	public static Pointer stringArrayToPointer(String[] array) {
		byte[][] encoded = new byte[array.length][];
		int length = 0;
		for (int i = 0; i < array.length; i++) {
			// Each string takes its encoded bytes plus one terminator byte, e.g. {"ab", "c"} takes
			// 3 + 2 = 5.
			encoded[i] = Native.toByteArray(array[i]);
			length += encoded[i].length;
		}

		// one extra native char beyond the terminated strings
		Memory memory = new Memory(Native.getNativeSize(char.class) + length);
		long offset = 0;
		for (byte[] data : encoded) {
			memory.write(offset, data, 0, data.length);
			offset += data.length;
		}

		return memory;
	}
	
	public static Pointer stringToPointer(String str) {
		final int size = str.length() + 1;
		Pointer ptr = null;
		// Windows stores UTF-16 wide chars: size counts the terminator, so "ab" takes 3 *
		// WCHAR_SIZE bytes. Elsewhere the string is stored as native-encoded bytes with a
		// terminator.
		if (Platform.isWindows()) {
			ptr = new Memory(size * Native.WCHAR_SIZE);
			ptr.setWideString(0, str);
		} else {
			byte[] data = Native.toByteArray(str);
			ptr = new Memory(data.length);
			ptr.write(0, data, 0, data.length);
		}
		return ptr;
	}
	
	public static Pointer stringToPointer(char[] chars) {
		return stringToPointer(new String(chars));
	}
}
