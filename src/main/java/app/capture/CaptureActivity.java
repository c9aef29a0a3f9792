/*
 * Base class for the capture screens that turns launch extras into a parameter map, picks a camera
 * by name, switches screen brightness, and stores a compressed copy of the captured image.
 * readIntentExtras builds the map that saveCapturedImage and selectCamera read later, so its keys
 * ("sImageFormat", "nImageQuality", "sPreferredCamera", ...) must stay in step with those readers.
 * EnrollActivity and VerifyActivity call these helpers from a worker thread, which is why
 * brightness changes are posted to the UI thread.
 */
package app.capture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.util.BitmapCompressor;
import app.util.HashCodec;

import com.pelnenor.face.verification.client.NOperationResult;
import com.cyvilix.xbiomobile.XBIOMobile;

import faceclient.FaceClientHolder;

import java.util.LinkedHashMap;

public class CaptureActivity extends AppCompatActivity {

    /**
     * Does nothing when no format was requested; the format is matched case-insensitively, so
     * "JPEG" gives 1, while an unknown one such as "gif" leaves -1 and nothing is stored. The
     * quality unboxing needs a non-null Integer, which readIntentExtras always supplies.
     */
    public final void saveCapturedImage(LinkedHashMap<String, Object> captureParams, NOperationResult result) {
        String sImageFormat = (String)captureParams.get("sImageFormat");
        if (sImageFormat == null) {
            return;
        }

        int nImageQuality = (Integer)captureParams.get("nImageQuality");
        int iImageFormat = -1;

        // 1: jpeg, 2: png
        switch (sImageFormat.toLowerCase()) {
            case "jpeg" : iImageFormat = 1; break;
            case "png" : iImageFormat = 2; break;
        }

        byte[] arrImage = null;
        if (iImageFormat >= 0) {
            Bitmap image = result.getImage();
            if (image != null) {
                // Quality outside 1..100 falls back to 80, e.g. 0 or 150 becomes 80, while 100 is
                // kept.
                if (nImageQuality <= 0 || nImageQuality > 100) {
                    nImageQuality = 80;
                }
                arrImage = BitmapCompressor.compressBitmap(
                        image, iImageFormat, nImageQuality);
            }
        }

        if (arrImage != null) {
            // The stored value is replaced only when compression produced bytes; otherwise the
            // previous value stays.
            XBIOMobile.setLastCapturedImage(HashCodec.base64Encode(arrImage));
        }
    }

    /**
     * Touches the window, so it must run on the UI thread. FULL forces maximum brightness and NONE
     * hands control back to the system setting.
     */
    private void applyBrightness(boolean enforceMax) {
        WindowManager.LayoutParams lpLayout = getWindow().getAttributes();
        lpLayout.screenBrightness =
                enforceMax ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL :
                        WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lpLayout);
    }

    /**
     * Missing string extras go into the map as null; a missing quality becomes 80.
     */
    public final LinkedHashMap<String, Object> readIntentExtras(Intent intent) {
        LinkedHashMap<String, Object> ret = new LinkedHashMap<>();

        // parse extra map into dictionary
        ret.put("sSubjectId", intent.getStringExtra("subjectId"));
        ret.put("sReference", intent.getStringExtra("referenceNo"));
        ret.put("sImageFormat", intent.getStringExtra("returnImageFormat"));
        ret.put("sPreferredCamera", intent.getStringExtra("preferredCamera"));
        ret.put("nImageQuality", intent.getIntExtra("returnImageQuality", 80));

        return ret;
    }

    /**
     * The first camera whose name contains the given text wins, and later matches are ignored. If
     * none match, the current camera is left unchanged. An empty string matches the first camera,
     * because every string contains "".
     */
    public final void selectCamera(String preferredCamera) {
        // applies capture preference if available
        String[] cams = FaceClientHolder.getClient().getAvailableCameraNames();
        for (String cam : cams) {
            if (cam.contains(preferredCamera)) {
                FaceClientHolder.getClient().setCurrentCamera(cam);
                break;
            }
        }
    }

    /**
     * Lets worker threads request a brightness change without touching the window themselves.
     */
    public final void applyBrightnessAsync(final boolean enforceMax) {
        runOnUiThread(() -> applyBrightness(enforceMax));
    }
}
