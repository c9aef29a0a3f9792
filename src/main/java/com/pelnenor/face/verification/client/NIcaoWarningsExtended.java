/*
 * Names the same quality warnings as plain sequential codes rather than bits, so one int stands
 * for one warning and the enum offers get but no getSet. The first 30 names follow NIcaoWarnings
 * in the same order, and code n lines up with bit n-1 there. For example, SHARPNESS is 14 here and
 * 0x2000, which is bit 13, there.
 */
package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NIcaoWarningsExtended implements NEnum {
	FACE_NOT_DETECTED(1),
	ROLL_LEFT(2),
	ROLL_RIGHT(3),
	YAW_LEFT(4),
	YAW_RIGHT(5),
	PITCH_UP(6),
	PITCH_DOWN(7),
	TOO_NEAR(8),
	TOO_FAR(9),
	TOO_NORTH(10),
	TOO_SOUTH(11),
	TOO_EAST(12),
	TOO_WEST(13),
	SHARPNESS(14),
	BACKGROUND_UNIFORMITY(15),
	GRAYSCALE_DENSITY(16),
	SATURATION(17),
	EXPRESSION(18),
	DARK_GLASSES(19),
	BLINK(20),
	MOUTH_OPEN(21),
	LOOKING_AWAY(22),
	RED_EYE(23),
	FACE_DARKNESS(24),
	UNNATURAL_SKIN_TONE(25),
	WASHED_OUT(26),
	PIXELATION(27),
	SKIN_REFLECTION(28),
	GLASSES_REFLECTION(29),
	HEAVY_FRAME(30),
	/**
	 * No constant uses 31; the codes jump from HEAVY_FRAME at 30 to OCCLUSION at 32 and run on to
	 * HAT at 39.
	 */
	OCCLUSION(32),
	RESOLUTION(33),
	MOTION_BLUR(34),
	COMPRESSION_ARTIFACTS(35),
	OVEREXPOSURE(36),
	UNDEREXPOSURE(37),
	GLASSES(38),
	HAT(39);

	public static final Map<Integer, NIcaoWarningsExtended> valueMap = NTypes.getEnumMap(NIcaoWarningsExtended.class);

	static {
		Native.register(NIcaoWarningsExtended.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	public static NIcaoWarningsExtended get(int value) {
		return NTypes.getEnum(value, valueMap);
	}

	public int value;

	private NIcaoWarningsExtended(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
