/*
 * Drives the face verification client through simulated captures under Robolectric. Before each
 * test, a fake camera is installed and XBIOMobile is initialised against a local XbioHost, and the
 * client is taken from FaceClientHolder. A test puts a synthetic face or a blank picture in front
 * of CameraDevice and runs a client call inside device.whileRunning. It then reads the outcome
 * from finishOperation or from the previews passed to the listener. The client comes from a
 * holder, so tests that change its timeout, formats or current format put them back in finally
 * blocks.
 */
package com.pelnenor.face.verification.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;

import com.cyvilix.xbiomobile.XBIOMobile;
import com.garvito.lmd.CameraDevice;
import com.pelnenor.face.verification.client.internal.NResult;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import eventlog.HostDelegate;
import faceclient.FaceClientHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xbiohost.XbioHost;

@RunWith(RobolectricTestRunner.class)
public class FaceClientTest {

    /**
     * Static, so the server is started only by the first test that finds the field null and later
     * tests reuse its port.
     */
    private static XbioHost host;
    private final CameraDevice device = new CameraDevice();
    private NFaceVerificationClient client;

    @Before
    public void initialize() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        CameraDevice.install(application);
        if (host == null) {
            host = new XbioHost(0, null, XbioHost.loadSettings());
        }
        XBIOMobile.init(application, host.url(), null, "terminal-1");
        client = FaceClientHolder.getClient();
        // Clears any listener left by an earlier test, such as the one in blankFrameFindsNoFace
        // that calls force on every preview.
        client.setCapturePreviewListener(null);
    }

    @Test
    public void initCreatesTheClientWithFrontCameraFormatAndThresholds() {
        assertEquals("Camera (Front)", client.getCurrentCamera());
        // The frame rate is in thousandths, so 15000 is 15 frames per second, by the same scale
        // the nv21 helper uses.
        assertEquals("NV21 640x480:15000", XBIOMobile.getVideoFormat());
        assertEquals(50, client.getQualityThreshold());
        assertEquals(48, client.getMatchingThreshold());
        assertEquals(NLivenessMode.PASSIVE, client.getLivenessMode());
        assertEquals(54, client.getIcaoWarningExtendedThreshold(NIcaoWarningsExtended.EXPRESSION));
        assertEquals(java.util.EnumSet.of(NIcaoWarnings.BACKGROUND_UNIFORMITY), client.getIcaoWarningFilter());
        assertTrue(HostDelegate.instance.syncThread.isAlive());
    }

    @Test
    public void instructionsFollowTheLanguageAndFallBackToEnglish() {
        XBIOMobile.setInstructionLanguage("ID");
        assertEquals("Tahan Posisi Wajah", XBIOMobile.getInstruction("liveness.keep.still"));
        XBIOMobile.setInstructionLanguage("fr");
        assertEquals("en", XBIOMobile.getInstructionLanguage());
        assertEquals("Keep Still", XBIOMobile.getInstruction("liveness.keep.still"));
        assertEquals("no.such.key", XBIOMobile.getInstruction("no.such.key"));
    }

    @Test
    public void templateOfAFaceMatchesThatFaceOnlyAfterFinish() throws Exception {
        device.show(CameraDevice.face(1));
        // The key is non-null when the capture started and ran; the cancel test expects null
        // instead.
        byte[] registrationKey = device.whileRunning(client::startCreateTemplate);
        assertNotNull(registrationKey);
        NOperationResult enrolled = client.finishOperation(new byte[] { 1, 2, 3 });
        assertEquals(NStatus.SUCCESS, enrolled.getStatus());
        assertNotNull(enrolled.getImage());
        assertNotNull(enrolled.getTokenImage());
        assertEquals("P5", new String(enrolled.getImageJpeg2K(), 0, 2));
        byte[] template = enrolled.getTemplate();

        // The same synthetic face must score at or above the matching threshold, 48 as checked in
        // the first test.
        NOperationResult same = device.whileRunning(() -> client.verify(template));
        assertEquals(NStatus.SUCCESS, same.getStatus());
        assertTrue(same.getMatchingScore() >= client.getMatchingThreshold());

        // Face 2 is a different synthetic face, so the template from face 1 must not match it.
        device.show(CameraDevice.face(2));
        NOperationResult other = device.whileRunning(() -> client.verify(template));
        assertEquals(NStatus.MATCH_NOT_FOUND, other.getStatus());
        assertTrue(other.getMatchingScore() < client.getMatchingThreshold());
    }

    @Test
    public void previewsCarryTheUprightFaceBoxStatusAndAction() throws Exception {
        List<NCapturePreview> previews = new ArrayList<>();
        client.setCapturePreviewListener(event -> previews.add(event.getCapturePreview()));
        // The second and third arguments place the face centre in the upright picture. The
        // rectangle checked below, (51,71)-(250,330), is centred near (150,200).
        device.show(CameraDevice.face(3, 150, 200, 100));
        device.whileRunning(client::startCreateTemplate);
        client.finishOperation(new byte[] { 1 });

        // At least two previews are needed so that the first and last below are different frames.
        assertTrue(previews.size() >= 2);
        NCapturePreview last = previews.get(previews.size() - 1);
        assertEquals(NStatus.NONE, last.getStatus());
        assertEquals(java.util.EnumSet.of(NLivenessAction.KEEP_STILL), last.getLivenessAction());
        // The 640x480 camera frame arrives upright in the preview, so width and height are
        // swapped.
        assertEquals(480, last.getImage().getWidth());
        assertEquals(640, last.getImage().getHeight());
        assertEquals(new Rect(51, 71, 250, 330), last.getBoundingRectangle());
        // Liveness builds up over the capture: the first preview reports 0, and the last must have
        // reached the threshold.
        assertEquals(0, previews.get(0).getLivenessScore());
        assertTrue(last.getLivenessScore() >= client.getLivenessThreshold());
    }

    @Test
    public void cameraSourceOffersFormatsAndHandsFramesWithFlipTypes() {
        assertArrayEquals(new String[] { "Camera (Front)" }, client.getAvailableCameraNames());
        assertEquals(4, client.getAvailableVideoFormats().length);
        NVideoFormat chosen = client.getCurrentVideoFormat();
        assertEquals(640, chosen.getWidth());
        assertEquals(15000, chosen.getFrameRate()[0]);
        // Only the copy's width is changed, to a size the camera does not offer, so setting it
        // must be refused.
        NVideoFormat unknown = (NVideoFormat) chosen.clone();
        unknown.width = 1920;
        try {
            client.setCurrentVideoFormat(unknown);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // Takes the camera source straight from the controller so frames can be fed and read
        // without a capture running.
        NFaceVerificationCameraOld source = (NFaceVerificationCameraOld) client.cameraController.findCamera("Camera (Front)");
        source.start();
        device.show(CameraDevice.face(4));
        byte[] frame = device.frame();
        // Robolectric's camera shadow delivers the bytes to the registered preview callback, as a
        // real camera frame would be delivered.
        shadowOf(source.camera).invokePreviewCallback(frame);
        NFaceVerificationCameraFrame properties = source.getFrame();
        source.stop();
        assertArrayEquals(frame, properties.data);
        // The front camera's frames are expected to need a 270-degree rotation plus an X flip to
        // stand upright.
        assertEquals(NFaceVerificationImageFlipType.ROTATE_270_FLIP_X.getValue(), properties.rotationFlipType);
        assertEquals(CameraDevice.ORIENTATION_FLIP_TYPE, properties.orientationFlipType);
        assertEquals(640, properties.width);
        assertEquals(480, properties.height);
        assertEquals(NVideoFormat.NV21, properties.mediaSubType);
    }

    /**
     * The frame rate is given in thousandths, with 1000 as divisor: nv21(640, 480, 20000) is
     * 640x480 at 20 frames per second.
     */
    private static NVideoFormat nv21(int width, int height, int frameRate) {
        NVideoFormat format = new NVideoFormat();
        format.width = width;
        format.height = height;
        format.mediaSubType = NVideoFormat.NV21;
        format.setFrameRate(frameRate, 1000);
        return format;
    }

    @Test
    public void videoFormatSelectionPrefers640x480At20FramesPerSecond() {
        NFaceVerificationCameraOld source = (NFaceVerificationCameraOld) client.cameraController.findCamera(client.getCurrentCamera());
        NVideoFormat initial = source.getFormat();
        int offered = source.formats.size();
        try {
            // The camera's own formats alone make selection report false.
            assertFalse(XBIOMobile.selectVideoFormat(client));
            // The added candidates differ from 640x480 at 20 fps in only one way each: size,
            // orientation or frame rate. The assertion below shows that the exact match wins.
            source.formats.addAll(Arrays.asList(nv21(1280, 720, 20000), nv21(480, 640, 20000), nv21(640, 480, 30000), nv21(800, 480, 20000), nv21(640, 480, 20000)));
            assertTrue(XBIOMobile.selectVideoFormat(client));
            assertEquals(nv21(640, 480, 20000), client.getCurrentVideoFormat());
            // The last added entry is the 640x480 at 20 fps format. Without it, the same size at
            // 30 fps is chosen over the other sizes at 20 fps.
            source.formats.remove(source.formats.size() - 1);
            assertTrue(XBIOMobile.selectVideoFormat(client));
            assertEquals(nv21(640, 480, 30000), client.getCurrentVideoFormat());
        } finally {
            // Only entries past the original count are removed, and the old format is restored,
            // because the camera source is shared with later tests.
            source.formats.subList(offered, source.formats.size()).clear();
            source.setFormat(initial);
        }
    }

    @Test
    public void cancelEndsTheCaptureAsCanceled() throws Exception {
        device.show(CameraDevice.blank());
        byte[] registrationKey = device.whileRunning(() -> {
            // The helper thread waits until the capture has opened the camera, so the cancel lands
            // during the capture and not before it starts.
            new Thread(() -> {
                while (CameraDevice.openCamera() == null) {
                    Thread.yield();
                }
                client.cancel();
            }).start();
            return client.startCreateTemplate();
        });
        assertNull(registrationKey);
        assertEquals(NStatus.CANCELED, client.finishOperation(new byte[] { 1 }).getStatus());
    }

    @Test
    public void noAcceptedFrameWithinTheTimeoutEndsAsTimeout() throws Exception {
        int timeout = client.getTimeout();
        // A short timeout with only blank frames means no frame is ever accepted. The old value is
        // restored because the client is shared.
        client.setTimeout(300);
        try {
            device.show(CameraDevice.blank());
            device.whileRunning(client::startCreateTemplate);
            assertEquals(NStatus.TIMEOUT, client.finishOperation(new byte[] { 1 }).getStatus());
        } finally {
            client.setTimeout(timeout);
        }
    }

    @Test
    public void blankFrameFindsNoFace() throws Exception {
        List<NCapturePreview> previews = new ArrayList<>();
        client.setCapturePreviewListener(event -> {
            previews.add(event.getCapturePreview());
            // Forcing from the preview listener ends the operation on a blank frame. The status is
            // then FACE_NOT_FOUND rather than the TIMEOUT of the previous test.
            client.force();
        });
        device.show(CameraDevice.blank());
        device.whileRunning(client::startCreateTemplate);
        assertEquals(NStatus.FACE_NOT_FOUND, client.finishOperation(new byte[] { 1 }).getStatus());
        assertEquals(NStatus.FACE_NOT_FOUND, previews.get(0).getStatus());
        // The warnings are copied into a list so they compare by content against the expected
        // list.
        assertEquals(Arrays.asList(NIcaoWarningsExtended.FACE_NOT_DETECTED), new ArrayList<>(previews.get(0).getIcaoWarningsExtended()));
    }

    @Test
    public void unknownCameraNameThrowsTheEngineMessage() {
        try {
            client.setCurrentCamera("Camera (Side)");
            fail();
        } catch (NException e) {
            assertEquals("camera 'Camera (Side)' not found", e.getMessage());
            // The engine's error code is negative, and a failed switch leaves the current camera
            // unchanged.
            assertTrue(e.getErrorCode() < 0);
        }
        assertEquals("Camera (Front)", client.getCurrentCamera());
    }

    @Test
    public void stopWakesAReaderWaitingForAFrame() throws Exception {
        NFaceVerificationCameraOld source = (NFaceVerificationCameraOld) client.cameraController.findCamera(client.getCurrentCamera());
        source.start();
        // Seeded with a non-null frame, so the null checked at the end proves that getFrame
        // returned null rather than never returned.
        NFaceVerificationCameraFrame[] read = { new NFaceVerificationCameraFrame() };
        Thread reader = new Thread(() -> read[0] = source.getFrame());
        // Daemon, so a reader that stays blocked cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waits until the reader is actually blocked inside getFrame, so stop is tested against a
        // waiting reader rather than racing its start.
        while (reader.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        source.stop();
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertNull(read[0]);
    }

    @Test
    public void textsCrossTheNativeBoundaryWhole() {
        try {
            // setLastError turns the exception into a result code. check turns that code back into
            // an NException whose message is the exception's class name.
            NResult.check(NResult.setLastError(new IllegalStateException()));
            fail();
        } catch (NException e) {
            assertEquals("java.lang.IllegalStateException", e.getMessage());
        }
        // The strings are packed back to back, each ending in a terminator. The second starts
        // after the first's byte length, terminator included. With UTF-8, the accented letter
        // takes two bytes, so that offset is 16 and not 15 characters.
        Pointer names = NTypes.stringArrayToPointer(new String[] { "Caméra (Avant)", "Camera (Rear)" });
        assertEquals("Caméra (Avant)", names.getString(0));
        assertEquals("Camera (Rear)", names.getString(Native.toByteArray("Caméra (Avant)").length));
    }
}
