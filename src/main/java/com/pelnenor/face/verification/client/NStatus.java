/*
 * Maps the status codes reported for a verification operation to constants through get and
 * valueMap.
 */
package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NStatus implements NEnum {
	/**
	 * Codes run 0 to 21 without gaps, then INTERNAL_ERROR stands alone at 999; NONE is 0 and
	 * SUCCESS is 1, so a zero code does not mean success.
	 */
	NONE(0),
	SUCCESS(1),
	TIMEOUT(2),
	CANCELED(3),
	BAD_QUALITY(4),
	MATCH_NOT_FOUND(5),
	CAMERA_NOT_FOUND(6),
	FACE_NOT_FOUND(7),
	LIVENESS_CHECK_FAILED(8),
	BAD_SHARPNESS(9),
	TOO_NOISY(10),
	BAD_LIGHTINING(11),
	OCCLUSION(12),
	BAD_POSE(13),
	TOO_MANY_OBJECTS(14),
	MASK_DETECTED(15),
	DUPLICATE_FOUND(16),
	DUPLICATE_ID(17),
	MOTION_BLUR(18),
	COMPRESSION_ARTIFACTS(19),
	TOO_FAR(20),
	TOO_CLOSE(21),
	INTERNAL_ERROR(999);

	public static final Map<Integer, NStatus> valueMap = NTypes.getEnumMap(NStatus.class);

	static {
		Native.register(NStatus.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	public static NStatus get(int value) {
		return NTypes.getEnum(value, valueMap);
	}

	public int value;

	private NStatus(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
