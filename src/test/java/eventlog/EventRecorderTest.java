/*
 * Checks the records EventRecorder writes for a capture and its status table. One test captures
 * faces near each edge of the upright 480x640 picture and saves a verification event for each. It
 * reads back the event image and expects a 300x300 thumbnail every time. The other test checks the
 * result code and text of every NStatus value.
 */
package eventlog;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvilix.xbiomobile.XBIOMobile;
import com.cyvilix.xbiomobile.xbio.model.XBIOEvent;
import com.garvito.lmd.CameraDevice;
import com.pelnenor.face.verification.client.NOperationResult;
import com.pelnenor.face.verification.client.NStatus;

import app.util.HashCodec;
import faceclient.FaceClientHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xbiohost.XbioHost;

@RunWith(RobolectricTestRunner.class)
public class EventRecorderTest {

    @Test
    public void thumbnailSquareStaysInsideThePictureAtEveryEdge() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        CameraDevice.install(application);
        // Starts a fresh host for this run and points XBIOMobile at it before the client is used.
        XBIOMobile.init(application, new XbioHost(0, null, XbioHost.loadSettings()).url(), null, "terminal-1");
        CameraDevice device = new CameraDevice();
        // Each pair is a face centre {x, y}: near the top, bottom, left and right edges of the
        // 480x640 picture.
        int[][] faces = { { 240, 40 }, { 240, 600 }, { 40, 320 }, { 440, 320 } };
        for (int[] face : faces) {
            device.show(CameraDevice.face(30, face[0], face[1], 100));
            device.whileRunning(FaceClientHolder.getClient()::startCreateTemplate);
            NOperationResult result = FaceClientHolder.getClient().finishOperation(new byte[] { 1 });
            // A distinct subject id per position lets the query pick out this iteration's event.
            String subjectId = "subject-" + face[0] + "-" + face[1];
            // Holds the delegate's lock, the same lock HostDelegateTest takes around direct sync
            // calls, so the new rows are read before a sync round can send and delete them.
            synchronized (HostDelegate.instance) {
                EventRecorder.saveEvent(application, "terminal-1", XBIOEvent.EVENT_VERIFICATION, subjectId, "ref", result);
                Cursor cursor = HostDelegate.database.rawQuery(
                        "SELECT img FROM T_EVENTIMAGE JOIN T_EVENT USING (id) WHERE subject_id = ?", new String[] { subjectId });
                cursor.moveToNext();
                // The image column holds Base64 text, so it is decoded to JPEG bytes before being
                // turned into a bitmap.
                byte[] jpeg = HashCodec.base64Decode(cursor.getString(0));
                cursor.close();
                Bitmap thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                // A 300x300 result at every edge shows the square crop is moved inside the picture
                // rather than cut short.
                assertEquals(300, thumbnail.getWidth());
                assertEquals(300, thumbnail.getHeight());
            }
        }
    }

    @Test
    public void everyStatusHasItsResultCodeAndText() {
        // Each row holds the status, its result code and its text. Statuses without their own code
        // get 1000, and those without text read as a number followed by " - n/a".
        Object[][] expected = {
            { NStatus.NONE, 1000, "0 - n/a" },
            { NStatus.SUCCESS, 0, "Success" },
            { NStatus.TIMEOUT, 901, "Timed out" },
            { NStatus.CANCELED, 900, "Cancelled" },
            { NStatus.BAD_QUALITY, 101, "Poor capture quality" },
            { NStatus.MATCH_NOT_FOUND, 1, "Match not found" },
            { NStatus.CAMERA_NOT_FOUND, 1001, "Camera not detected" },
            { NStatus.FACE_NOT_FOUND, 109, "No face detected" },
            { NStatus.LIVENESS_CHECK_FAILED, 2, "Liveness check not passed" },
            { NStatus.BAD_SHARPNESS, 103, "Poor sharpness" },
            { NStatus.TOO_NOISY, 107, "Too much noise on image" },
            { NStatus.BAD_LIGHTINING, 102, "Bad lighting" },
            { NStatus.OCCLUSION, 105, "Occlusion detected" },
            { NStatus.BAD_POSE, 104, "Improper pose" },
            { NStatus.TOO_MANY_OBJECTS, 108, "Too many objects detected" },
            { NStatus.MASK_DETECTED, 106, "Mask detected" },
            { NStatus.DUPLICATE_FOUND, 1000, "16 - n/a" },
            { NStatus.DUPLICATE_ID, 1000, "17 - n/a" },
            { NStatus.MOTION_BLUR, 110, "Motion blur detected" },
            { NStatus.COMPRESSION_ARTIFACTS, 113, "Too much compression artifacts" },
            { NStatus.TOO_FAR, 111, "Face is too far" },
            { NStatus.TOO_CLOSE, 112, "Face is too close" },
            { NStatus.INTERNAL_ERROR, 1000, "Internal Error" },
        };
        // Fails as soon as an NStatus constant is added without a row here.
        assertEquals(NStatus.values().length, expected.length);
        for (Object[] row : expected) {
            NStatus status = (NStatus) row[0];
            // The status name is the assertion message, so a failure names the row.
            assertEquals(status.name(), row[1], EventRecorder.toResultCode(status));
            assertEquals(status.name(), row[2], EventRecorder.describeStatus(status));
        }
    }
}
