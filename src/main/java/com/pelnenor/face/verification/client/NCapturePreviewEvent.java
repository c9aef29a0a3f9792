package com.pelnenor.face.verification.client;

import java.util.EventObject;

/**
 * Represents the data for the CapturePreview event. This class cannot be inherited.
 */
public final class NCapturePreviewEvent extends EventObject {

	public NCapturePreview capturePreview;

	public NCapturePreviewEvent(NCapturePreview capturePreview) {
		// EventObject rejects a null source, so a fresh placeholder object is passed because the
		// event carries no real source.
		super(new Object());
		this.capturePreview = capturePreview;
	}

	public NCapturePreview getCapturePreview() {
		return capturePreview;
	}
}
