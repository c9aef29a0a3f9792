/*
 * Maps the liveness mode codes 0 to 6 to constants through get and valueMap.
 */
package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NLivenessMode implements NEnum {
	/**
	 * These are plain codes, not flags: PASSIVE_AND_ACTIVE happens to equal 1 | 2 but is its own
	 * constant, and 6 is PASSIVE_WITH_BLINK rather than ACTIVE | SIMPLE, so there is no getSet.
	 */
	NONE (0),
	PASSIVE (1),
	ACTIVE (2),
	PASSIVE_AND_ACTIVE (3),
	SIMPLE (4),
	CUSTOM (5),
	PASSIVE_WITH_BLINK (6);

	public static final Map<Integer, NLivenessMode> valueMap = NTypes.getEnumMap(NLivenessMode.class);

	static {
		Native.register(NLivenessMode.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	public static NLivenessMode get(int value) {
		return NTypes.getEnum(value, valueMap);
	}

	public int value;

	private NLivenessMode(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
