/*
 * Lists the moves a liveness check can ask for as single-bit flags, so one int can request
 * several; get looks up a single code in valueMap and getSet hands a combined word to
 * NTypes.getEnumSet.
 */
package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public enum NLivenessAction implements NEnum {
	/**
	 * The eleven values are powers of two from 1 to 1024, so for example 34 is 32 + 2 and carries
	 * the TURN_LEFT and BLINK bits.
	 */
	KEEP_STILL (1),
	BLINK (2),
	ROTATE_YAW (4),
	KEEP_ROTATING_YAW (8),
	TURN_TO_CENTER (16),
	TURN_LEFT (32),
	TURN_RIGHT (64),
	TURN_UP (128),
	TURN_DOWN (256),
	MOVE_CLOSER (512),
	MOVE_BACK (1024);

	public static final Map<Integer, NLivenessAction> valueMap = NTypes.getEnumMap(NLivenessAction.class);

	static {
		Native.register(NLivenessAction.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	public static NLivenessAction get(int value) {
		return NTypes.getEnum(value, valueMap);
	}

	public static EnumSet<NLivenessAction> getSet(int value) {
		return NTypes.getEnumSet(value, valueMap, NLivenessAction.class);
	}

	public int value;

	private NLivenessAction(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
