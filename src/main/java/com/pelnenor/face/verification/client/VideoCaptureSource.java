/*
 * Abstract camera source: subclasses start and stop capture, list and choose NVideoFormat
 * settings, name themselves and hand out frames; running starts false and this class never sets
 * it.
 */
package com.pelnenor.face.verification.client;

public abstract class VideoCaptureSource {

	public abstract void start();

	public abstract void stop();

	public abstract NVideoFormat getFormat();

	public abstract void setFormat(NVideoFormat desiredFormat);

	public abstract NVideoFormat[] getFormats();

	public abstract NFaceVerificationCameraFrame getFrame();

	public abstract String getName();

	public boolean running = false;

}
