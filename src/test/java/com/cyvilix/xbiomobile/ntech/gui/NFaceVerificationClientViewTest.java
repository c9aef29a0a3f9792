/*
 * Checks the preview view from end to end. A local XbioHost and the played camera drive real
 * createTemplate runs, and each preview event is both recorded and handed to the view. The view's
 * fields and drawn pixels are then compared with the last preview, covering the no-face text, the
 * scored text with a green box in the "id" language, and the final status.
 */
package com.cyvilix.xbiomobile.ntech.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.cyvilix.xbiomobile.XBIOMobile;
import com.garvito.lmd.CameraDevice;
import com.pelnenor.face.verification.client.NCapturePreview;
import com.pelnenor.face.verification.client.NFaceVerificationClient;

import faceclient.FaceClientHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import xbiohost.XbioHost;

@RunWith(RobolectricTestRunner.class)
public class NFaceVerificationClientViewTest {

    @Test
    public void showsThePreviewTheFaceBoxAndTheInstructionInTheChosenLanguage() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        CameraDevice.install(application);
        XBIOMobile.init(application, new XbioHost(0, null, XbioHost.loadSettings()).url(), null, "terminal-1");
        XBIOMobile.setInstructionLanguage("id");
        NFaceVerificationClient client = FaceClientHolder.getClient();
        NFaceVerificationClientView view = new NFaceVerificationClientView(application);
        AtomicReference<NCapturePreview> last = new AtomicReference<>();
        client.setCapturePreviewListener(event -> {
            last.set(event.getCapturePreview());
            view.setEvent(event);
        });
        CameraDevice device = new CameraDevice();

        device.show(CameraDevice.blank());
        int timeout = client.getTimeout();
        // A short timeout ends the blank-picture run quickly; the earlier value is put back before
        // the next run.
        client.setTimeout(200);
        device.whileRunning(client::startCreateTemplate);
        client.setTimeout(timeout);
        assertEquals("Wajah Tidak Terdeteksi", view.instruction);

        device.show(CameraDevice.face(5));
        device.whileRunning(client::startCreateTemplate);
        // The expected text takes its score from the last preview, the same event the view built
        // its text from.
        assertEquals("Tahan Posisi Wajah (score: " + last.get().getLivenessScore() + ")", view.instruction);
        assertEquals(NFaceVerificationClientView.COLOR_FACE_ACCEPTED, view.faceBoxColor);

        Bitmap screen = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 640);
        view.draw(new Canvas(screen));
        // If the preview is 480x640, the scale is 1 and both offsets are 0, so each view pixel
        // equals the image pixel at the same place.
        assertEquals(last.get().getImage().getPixel(240, 320), screen.getPixel(240, 320));
        // A point just inside the box's left edge falls on the stroke, which is drawn in the
        // accepted colour.
        assertEquals(NFaceVerificationClientView.COLOR_FACE_ACCEPTED, screen.getPixel(last.get().getBoundingRectangle().left + 1, 320));
        int textPixels = 0;
        for (int x = 0; x < 480; x++) {
            // The band's mark is 640 * 0.75 = 480, and the text sits just above it, so rows 440 to
            // 479 hold the white glyphs.
            for (int y = 440; y < 480; y++) {
                textPixels += screen.getPixel(x, y) == Color.WHITE ? 1 : 0;
            }
        }
        assertTrue(textPixels > 50);

        view.setEventInfo(client.finishOperation(new byte[] { 1 }));
        assertEquals("Success", view.instruction);
    }
}
