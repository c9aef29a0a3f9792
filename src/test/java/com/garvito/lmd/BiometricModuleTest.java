/*
 * Tests the native module against one local XbioHost shared by all tests in the class and created
 * with its settings on first use. Before each test, Start relaunches, the module is pointed at
 * that host and the camera plays until the handshake is done. A full enrolment through the screen
 * ends with code 1013, so tests that need an enrolled subject run the engine and the screen's
 * saving steps directly, then wait for the sync thread to deliver the template.
 */
package com.garvito.lmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.cyvilix.xbiomobile.R;
import com.cyvilix.xbiomobile.XBIOEnroll;
import com.cyvilix.xbiomobile.XBIOMobile;
import com.cyvilix.xbiomobile.XBIOVerify;
import com.cyvilix.xbiomobile.ntech.gui.NFaceVerificationClientView;
import com.cyvilix.xbiomobile.xbio.model.XBIOEvent;
import com.facebook.react.bridge.WritableNativeMap;
import com.pelnenor.face.verification.client.NOperationResult;

import app.util.HashCodec;
import eventlog.EventRecorder;
import eventlog.HostDelegate;
import faceclient.FaceClientHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Properties;

import xbiohost.XbioHost;

@RunWith(RobolectricTestRunner.class)
public class BiometricModuleTest {

    /**
     * Kept across tests, so stored templates and setting changes carry over; each test therefore
     * uses its own subject ids.
     */
    private static XbioHost host;
    private static Properties settings;
    private final Start start = new Start();

    @Before
    public void launch() throws Exception {
        if (host == null) {
            settings = XbioHost.loadSettings();
            host = new XbioHost(0, "secret", settings);
        }
        start.launch();
        start.module.initXbioMobile(host.url(), "secret", "terminal-1");
        start.device.runUntil(() -> HostDelegate.instance.handshakeDone, 20000);
    }

    private static Object data(WritableNativeMap value, String key) {
        return ((WritableNativeMap) value.entries.get("data")).entries.get(key);
    }

    /** The enrolment that lies behind the licence check, begun there with the engine's result. */
    private NOperationResult enrolBehindTheLicenceCheck(XBIOEnroll screen, String subjectId, int face) throws Exception {
        // Runs the engine on a worker thread while the camera plays, then finishes the operation
        // with an empty byte array to get its result and template.
        start.device.show(CameraDevice.face(face));
        start.device.whileRunning(FaceClientHolder.getClient()::startCreateTemplate);
        NOperationResult ret = FaceClientHolder.getClient().finishOperation(new byte[0]);
        // Hands the result to the view, records an enrolment event for the subject, and saves the
        // captured image with the extras of the screen's own intent.
        screen.faceView.setEventInfo(ret);
        EventRecorder.saveEvent(screen.getApplicationContext(), XBIOMobile.getTerminalId(), XBIOEvent.EVENT_ENROLLMENT, subjectId, "enrol-ref", ret);
        screen.saveCapturedImage(screen.readIntentExtras(screen.getIntent()), ret);
        HostDelegate delegate = HostDelegate.instance;
        start.device.runUntil(() -> {
            // A sync thread in a timed wait is woken through the delegate's monitor so that it
            // sends at once; the loop ends when the host holds the subject's template.
            if (delegate.syncThread.getState() == Thread.State.TIMED_WAITING) {
                synchronized (delegate) {
                    delegate.notify();
                }
            }
            return host.templates.containsKey(subjectId);
        }, 30000);
        return ret;
    }

    private NOperationResult enrolBehindTheLicenceCheck(String subjectId, int face) throws Exception {
        // Request code 1 and a callback that ignores its value: only the intent it starts is used
        // here.
        start.module.startEnroll("secret", 1, subjectId, "enrol-ref", value -> { });
        Intent intent = org.robolectric.Shadows.shadowOf(start.main.get()).getNextStartedActivityForResult().intent;
        // The screen is only created, not started or resumed, and is destroyed once the template
        // reaches the host.
        ActivityController<XBIOEnroll> screen = Robolectric.buildActivity(XBIOEnroll.class, intent).create();
        NOperationResult ret = enrolBehindTheLicenceCheck(screen.get(), subjectId, face);
        screen.destroy();
        return ret;
    }

    @Test
    public void enrolmentEndsAtTheRefusedLicence() throws Exception {
        start.device.show(CameraDevice.face(20));
        WritableNativeMap value = start.result(start.open(true, "secret", "subject-20", "ref-20"));
        assertEquals(1013, value.entries.get("resultCode"));
        assertEquals("enrollment data creation failed", data(value, "message"));
        assertEquals("subject-20", data(value, "subjectId"));
        assertEquals("ref-20", data(value, "referenceNo"));
        assertNull(data(value, "image_base64"));
        assertTrue(!host.templates.containsKey("subject-20"));
    }

    @Test
    public void enrolmentBegunBehindTheCheckReachesTheHost() throws Exception {
        NOperationResult ret = enrolBehindTheLicenceCheck("subject-21", 21);
        assertArrayEquals(ret.getTemplate(), host.templates.get("subject-21"));
        // The last image is base64 over JPEG, and decoding both layers checks that it is a full
        // upright frame, 480 wide and 640 high.
        byte[] jpeg = HashCodec.base64Decode(XBIOMobile.getLastCapturedImage());
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(480, image.getWidth());
        assertEquals(640, image.getHeight());
    }

    @Test
    public void verificationMatchesTheEnrolledFaceOnly() throws Exception {
        enrolBehindTheLicenceCheck("subject-22", 22);

        // Face 22 is still on the camera from the enrolment, so this verification sees the
        // enrolled face.
        WritableNativeMap matched = start.result(start.open(false, "secret", "subject-22", "ref-22"));
        assertEquals(0, matched.entries.get("resultCode"));
        assertEquals("matched", data(matched, "message"));
        String image = (String) data(matched, "image_base64");
        assertTrue(image.length() > 0);
        Object[] last = new Object[1];
        start.module.getLastCapturedImage(value -> last[0] = value);
        assertEquals(image, last[0]);

        // A different face against the same subject gives code 1; the next run keeps face 23 but
        // names a subject the host never stored, giving 1011.
        start.device.show(CameraDevice.face(23));
        WritableNativeMap other = start.result(start.open(false, "secret", "subject-22", "ref-23"));
        assertEquals(1, other.entries.get("resultCode"));
        assertEquals("Match not found", data(other, "message"));

        WritableNativeMap unknown = start.result(start.open(false, "secret", "subject-unknown", "ref-24"));
        assertEquals(1011, unknown.entries.get("resultCode"));
    }

    @Test
    public void constantsAreTheActivityResultCodes() {
        assertEquals(Activity.RESULT_OK, start.module.getConstants().get("OK"));
        assertEquals(Activity.RESULT_CANCELED, start.module.getConstants().get("CANCELED"));
    }

    @Test
    public void cancelButtonAndBackPressGive900() throws Exception {
        enrolBehindTheLicenceCheck("subject-25", 25);
        start.device.show(CameraDevice.blank());
        ActivityController<? extends Activity> verify = start.open(false, "secret", "subject-25", "ref-25");
        // Cancel comes only after the capture has opened the camera, and the blank picture keeps
        // any face from being accepted first.
        start.device.runUntil(() -> CameraDevice.openCamera() != null, 30000);
        verify.get().findViewById(R.id.imgButtonCancel).performClick();
        assertEquals(900, start.result(verify).entries.get("resultCode"));

        ActivityController<? extends Activity> enrol = start.open(true, "secret", "subject-26", "ref-26");
        start.device.runUntil(() -> CameraDevice.openCamera() != null, 30000);
        enrol.get().onBackPressed();
        WritableNativeMap value = start.result(enrol);
        assertEquals(900, value.entries.get("resultCode"));
        assertEquals("user canceled", data(value, "message"));

        // A cancelled result with no intent, under the request code of the call, resolves with
        // RESULT_CANCELED itself.
        start.module.startEnroll("secret", 40, "subject-26", "ref-26", result -> start.promised = result);
        start.context.onActivityResult(start.main.get(), 40, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, ((WritableNativeMap) start.promised).entries.get("resultCode"));
    }

    /**
     * Counts live threads with runEnrollment anywhere on their stack, in the given state or, for
     * null, in any state.
     */
    private static long enrolmentWorkers(Thread.State state) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> (state == null || t.getState() == state)
                && Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getMethodName().equals("runEnrollment"))).count();
    }

    @Test
    public void pauseAndResumeKeepOneEnrolmentAndBackBeforeValidationEndsIt() throws Exception {
        ActivityController<? extends Activity> enrol;
        // Holding the delegate's monitor keeps the enrolment worker BLOCKED, so a second worker
        // started by pause and resume would show up beside it.
        synchronized (HostDelegate.instance) {
            enrol = start.open(true, "secret", "subject-28", "ref-28");
            enrol.pause().resume();
            start.device.runUntil(() -> enrolmentWorkers(Thread.State.BLOCKED) > 0, 30000);
            // Gives a second worker, if one were started, time to reach the lock too before the
            // count is checked.
            Thread.sleep(500);
            assertEquals(1, enrolmentWorkers(Thread.State.BLOCKED));
            enrol.get().onBackPressed();
        }
        // After the lock is released a face is shown; the back press must still end the flow,
        // leaving no worker and code 900.
        start.device.show(CameraDevice.face(28));
        start.device.runUntil(() -> enrolmentWorkers(null) == 0, 60000);
        assertEquals(900, start.result(enrol).entries.get("resultCode"));
    }

    @Test
    public void manualCaptureButtonShowsWhenConfiguredAndCaptures() throws Exception {
        enrolBehindTheLicenceCheck("subject-27", 27);
        // This object is the one the host was built with, so the change applies to the next flow;
        // finally resets it for later tests.
        settings.setProperty("verification.manualCapture", "true");
        try {
            ActivityController<? extends Activity> verify = start.open(false, "secret", "subject-27", "ref-27");
            NFaceVerificationClientView faceView = ((XBIOVerify) verify.get()).faceView;
            // Waits for a scored instruction, which the view shows only while a face is held still
            // or rotated, before the button is checked.
            start.device.runUntil(() -> faceView.instruction.contains("(score:"), 30000);
            View button = verify.get().findViewById(R.id.imgButtonForceCapture);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertNotNull(CameraDevice.openCamera());
            button.performClick();
            assertEquals(0, start.result(verify).entries.get("resultCode"));
        } finally {
            settings.setProperty("verification.manualCapture", "false");
        }
    }
}
