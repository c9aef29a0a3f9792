package com.pelnenor.face.verification.client;

/**
 * Receives the capture previews of a running operation, on the engine's thread.
 */
public interface NCapturePreviewListener {

	/**
	 * Runs on the engine's thread; changes to views must be posted.
	 */
	void capturePreview(NCapturePreviewEvent event);
}
