/*
 * Names the quality warnings as single-bit flags, so one int from native code can report several
 * at once. get looks a code up in valueMap, and getSet passes the whole word to NTypes.getEnumSet
 * to get an EnumSet back. Both depend on valueMap, which is built from the constants when the enum
 * initializes, before the Native.register block runs.
 */
package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public enum NIcaoWarnings implements NEnum {
	/**
	 * Each of the 30 constants owns one bit, from 0x1 (bit 0) to 0x20000000 (bit 29), so a word
	 * such as 0x00000006 carries the ROLL_LEFT and ROLL_RIGHT bits together.
	 */
	FACE_NOT_DETECTED(0x00000001),
	ROLL_LEFT(0x00000002),
	ROLL_RIGHT(0x00000004),
	YAW_LEFT(0x00000008),
	YAW_RIGHT(0x00000010),
	PITCH_UP(0x00000020),
	PITCH_DOWN(0x00000040),
	TOO_NEAR(0x00000080),
	TOO_FAR(0x00000100),
	TOO_NORTH(0x00000200),
	TOO_SOUTH(0x00000400),
	TOO_EAST(0x00000800),
	TOO_WEST(0x00001000),
	SHARPNESS(0x00002000),
	BACKGROUND_UNIFORMITY(0x00004000),
	GRAYSCALE_DENSITY(0x00008000),
	SATURATION(0x00010000),
	EXPRESSION(0x00020000),
	DARK_GLASSES(0x00040000),
	BLINK(0x00080000),
	MOUTH_OPEN(0x00100000),
	LOOKING_AWAY(0x00200000),
	RED_EYE(0x00400000),
	FACE_DARKNESS(0x00800000),
	UNNATURAL_SKIN_TONE(0x01000000),
	WASHED_OUT(0x02000000),
	PIXELATION(0x04000000),
	SKIN_REFLECTION(0x08000000),
	GLASSES_REFLECTION(0x10000000),
	HEAVY_FRAME(0x20000000);

	public static final Map<Integer, NIcaoWarnings> valueMap = NTypes.getEnumMap(NIcaoWarnings.class);

	static {
		Native.register(NIcaoWarnings.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	/**
	 * No constant here has more than one bit, so a word with several bits set belongs in getSet
	 * rather than here.
	 */
	public static NIcaoWarnings get(int value) {
		return NTypes.getEnum(value, valueMap);
	}

	public static EnumSet<NIcaoWarnings> getSet(int value) {
		return NTypes.getEnumSet(value, valueMap, NIcaoWarnings.class);
	}

	public int value;

	private NIcaoWarnings(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
