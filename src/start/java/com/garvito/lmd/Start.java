/*
 * Drives the whole program under Robolectric as a JUnit test. launch builds the main activity and
 * the native module as React Native would, and open calls the module's start method and builds the
 * capture activity it asked for. result plays camera frames until that activity finishes, hands
 * its result back through the React context and returns what the module resolved. open and result
 * share requestCode and promised, so each result call must follow its own open.
 */
package com.garvito.lmd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvilix.xbiomobile.XBIOEnroll;
import com.cyvilix.xbiomobile.XBIOMobile;
import com.cyvilix.xbiomobile.XBIOVerify;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;

import eventlog.HostDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import xbiohost.XbioHost;

/**
 * The program's start under Robolectric: plays React Native's part (it creates the module through
 * BiometricPackage, calls it as JavaScript would and hands it the activity results) and the
 * camera's part. Run it with: mvn -q test -Dtest=Start [-Dstart.flow=enrol|verify|both] ...
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * One camera for every flow; the picture it was shown stays until show is called again.
     */
    public final CameraDevice device = new CameraDevice();
    public ActivityController<MainActivity> main;
    public ReactApplicationContext context;
    public BiometricModule module;
    public Object promised;
    /**
     * Each open raises this before the call, so result passes back the code of the latest request.
     */
    private int requestCode = 100;

    /** What React Native does at start: the main activity, the context and the module. */
    public void launch() {
        Application application = RuntimeEnvironment.getApplication();
        // Camera info and permissions are registered before the activity is built, so its setup
        // already sees them.
        CameraDevice.install(application);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        context = new ReactApplicationContext(application);
        module = (BiometricModule) new BiometricPackage().createNativeModules(context).get(0);
        module.initialize();
        context.onHostResume(main.get());
    }

    /** JavaScript's startEnroll or startVerify; returns the capture screen that it started, opened. */
    public ActivityController<? extends Activity> open(boolean enrol, String token, String subjectId, String reference) {
        // Cleared first so that a value left from an earlier flow cannot pass as this one's.
        promised = null;
        if (enrol) {
            module.startEnroll(token, ++requestCode, subjectId, reference, value -> promised = value);
        } else {
            module.startVerify(token, ++requestCode, subjectId, reference, value -> promised = value);
        }
        // The module starts the screen for a result on the main activity; Robolectric records the
        // intent instead of launching it, so the screen is built here from that intent.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        if (enrol) {
            return Robolectric.buildActivity(XBIOEnroll.class, started.intent).setup();
        }
        return Robolectric.buildActivity(XBIOVerify.class, started.intent).setup();
    }

    /**
     * Plays the camera until the screen has ended and its capture has stopped, hands the result to
     * the module as React Native does, and returns the promise's value.
     */
    public WritableNativeMap result(ActivityController<? extends Activity> screen) throws InterruptedException {
        // Both must hold, since the screen can be finishing while its capture still has the camera
        // open.
        device.runUntil(() -> screen.get().isFinishing() && CameraDevice.openCamera() == null, 120000);
        ShadowActivity shadow = shadowOf(screen.get());
        // The latest request code and the screen's recorded code and intent reach the module as
        // React Native would deliver them, which resolves the promise.
        context.onActivityResult(main.get(), requestCode, shadow.getResultCode(), shadow.getResultIntent());
        screen.pause().stop().destroy();
        return (WritableNativeMap) promised;
    }

    public static String describe(WritableNativeMap value) {
        // Expects the resolved map to hold a data map; a missing image prints as length 0.
        WritableNativeMap data = (WritableNativeMap) value.entries.get("data");
        String image = (String) data.entries.get("image_base64");
        return "resultCode=" + value.entries.get("resultCode") + " message=" + data.entries.get("message")
                + " subjectId=" + data.entries.get("subjectId") + " referenceNo=" + data.entries.get("referenceNo")
                + " image length=" + (image == null ? 0 : image.length());
    }

    @Test
    public void run() throws Exception {
        String token = System.getProperty("start.token", "demo-token");
        String server = System.getProperty("start.server");
        if (server == null) {
            // Without start.server, a local XbioHost is started with the token and the stored
            // settings, and its URL is used.
            server = new XbioHost(0, token, XbioHost.loadSettings()).url();
            System.out.println("XBIO host stand-in on " + server);
        }
        String face = System.getProperty("start.face");
        // Without start.face the camera sees the synthetic face of seed 1; otherwise the file is
        // decoded, and a null bitmap means it was not a readable picture.
        if (face == null) {
            device.show(CameraDevice.face(1));
        } else {
            byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(face));
            Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (picture == null) {
                throw new IllegalArgumentException("not a PNG or JPEG picture: " + face);
            }
            device.show(picture);
        }

        launch();
        module.initXbioMobile(server, token, System.getProperty("start.terminal", "terminal-1"));
        if (System.getProperty("start.language") != null) {
            XBIOMobile.setInstructionLanguage(System.getProperty("start.language"));
        }
        // Waits up to 15 seconds for the host handshake but goes on either way; the printed flag
        // tells whether it completed.
        long end = System.currentTimeMillis() + 15000;
        while (!HostDelegate.instance.handshakeDone && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        System.out.println("host ready: " + HostDelegate.instance.handshakeDone);

        String flow = System.getProperty("start.flow", "both");
        String subjectId = System.getProperty("start.subject", "subject-1");
        String reference = System.getProperty("start.reference", "ref-1");
        // start.flow "enrol" skips verification, "verify" skips enrolment, and any other value
        // runs both, enrolment first.
        if (!flow.equals("verify")) {
            System.out.println("startEnroll: " + describe(result(open(true, token, subjectId, reference))));
        }
        if (!flow.equals("enrol")) {
            System.out.println("startVerify: " + describe(result(open(false, token, subjectId, reference))));
        }
        module.getLastCapturedImage(value -> System.out.println("getLastCapturedImage: length "
                + (value == null ? 0 : ((String) value).length())));
        System.out.println("getConstants: " + module.getConstants());
    }
}
