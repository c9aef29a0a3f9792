/*
 * Enumerates every pairing of a quarter-turn rotation with a mirror on no axis, X, Y or both, plus
 * UNSPECIFIED at -1, each carrying the int code that getValue returns.
 */
package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;

enum NFaceVerificationImageFlipType implements NEnum {
	/**
	 * The code is four times the mirror index (none 0, X 1, Y 2, XY 3) plus the rotation index,
	 * e.g. ROTATE_270_FLIP_Y is 4*2+3 = 11.
	 */
	ROTATE_NONE_FLIP_NONE(0), ROTATE_90_FLIP_NONE(1), ROTATE_180_FLIP_NONE(2),
	ROTATE_270_FLIP_NONE(3), ROTATE_NONE_FLIP_X(4), ROTATE_90_FLIP_X(5),
	ROTATE_180_FLIP_X(6), ROTATE_270_FLIP_X(7), ROTATE_NONE_FLIP_Y(8),
	ROTATE_90_FLIP_Y(9), ROTATE_180_FLIP_Y(10), ROTATE_270_FLIP_Y(11),
	ROTATE_NONE_FLIP_XY(12), ROTATE_90_FLIP_XY(13), ROTATE_180_FLIP_XY(14),
	ROTATE_270_FLIP_XY(15), UNSPECIFIED(-1);

	public int value;

	private NFaceVerificationImageFlipType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return this.value;
	}
}
