/*
 * Turns a face operation result into a stored event record. saveEvent crops a square around the
 * detected face, scales it to a 300 by 300 thumbnail, and fills an XBIOEvent from the result's
 * status, template and reference. For an enrollment that has a high-resolution image, it also
 * writes enrollment and template cache rows and queues the subject data for sync. Every call then
 * inserts an event row, an image row when a thumbnail exists, and a queued sync entry when the
 * thumbnail decodes. Database writes and queueing run while holding the HostDelegate instance's
 * monitor, and each such block ends with notify on it.
 */
package eventlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import com.google.gson.Gson;
import com.pelnenor.face.verification.client.NOperationResult;
import com.pelnenor.face.verification.client.NStatus;
import com.cyvilix.xbiomobile.XBIOMobile;
import com.cyvilix.xbiomobile.xbio.model.XBIOEvent;

import app.util.BitmapCompressor;
import app.util.HashCodec;
import app.util.TimeUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class EventRecorder {

    private static final String TAG = "HostDelegate";
	
	/**
	 * Saves a capture event with its thumbnail and, for enrollment, the subject template.
	 */
	public static void saveEvent(Context context, String source, int eventType, String subjectId, String referenceNo, NOperationResult result) {
        if (subjectId != null) {
            Log.i("saveEvent", "id : "+subjectId);
        }
		
		// The shared HostDelegate instance serves both as the lock for database writes and as the
		// object notified after queueing, so it must be set before any event is saved;
		// synchronizing on null throws.
		HostDelegate client = HostDelegate.instance; 

        Rect rcDetect = result.getBoundingRectangle();
		
		// get event image
		Bitmap img = null;
        Log.i("Rotation","r = "+result.getRoll());
		if (result.getTokenImage() != null) {
			img = result.getTokenImage();
		}
		else {
			img = result.getImage();
		}
		
		Bitmap thumbnail = null;

		if (img != null) {
			// square crop centered on the detected face, kept inside the image
			int d = (img.getWidth() > img.getHeight() ? img.getHeight() : img.getWidth());
			// d is the shorter side, so the square always fits. Example: a 640 by 480 image with
			// the face centred at x 500 gives d 480 and x 260. Since 260 plus 480 exceeds 640, x
			// moves back to 640 minus 480, which is 160, and the square sits flush with the right
			// edge.
			int x = rcDetect.centerX()-d/2;
			if (x < 0) x=0;
			int w = d;
			if (x+w > img.getWidth()) {
				w=img.getWidth();
				x=w-d;
			}
			// Same clamping on y; a centre at y 240 in a 480-high image gives y 0, and the square
			// covers the full height.
			int y = rcDetect.centerY()-d/2;
			if (y < 0) y=0;
			int h = d;
			if (y+h > img.getHeight()) {
				h=img.getHeight();
				y=h-d;
			}
			
			Rect rc = new Rect();
			rc.set(x, y, x+d, y+d);
			BitmapCompressor.logRect(rc);

			BitmapCompressor.logRect(rc);

			// thumbnail image
			Matrix matrix = new Matrix();       
	        // Scaling by 300 over the side length makes every thumbnail 300 by 300; a 480 side
	        // scales by 0.625.
	        matrix.postScale(300f/rc.width(), 300f/rc.height());
	        thumbnail = Bitmap.createBitmap(img, rc.left, rc.top, rc.width(), rc.height(), matrix, false);
		}

		// create object
        XBIOEvent event = new XBIOEvent();

		// fill event fields
		event.setType(eventType);
		event.setSender(source);
		event.setTimestamp(TimeUtil.now());

		event.setSubjectId(subjectId);
		event.setRc(toResultCode(result.getStatus()));
		event.setXrc(result.getStatus().getValue());
		event.setTemplate(HashCodec.base64Encode(result.getTemplate()));
		event.setReference(referenceNo);

		// Thumbnail compress quality stays 80 for enrollment and other event types and drops to 60
		// for verification.
		int thumbnailSize = 80;
		// An enrollment also stores its row and template cache and queues the high-resolution image;
		// a verification only lowers thumbnail quality.
		if (eventType == XBIOEvent.EVENT_ENROLLMENT) {
			// The checksum is computed from the raw template bytes and travels with both the
			// cached template and the queued subject data.
			String templateChksum = HashCodec.sha256Hex(result.getTemplate());
			byte[] imageJpeg2K = result.getImageJpeg2K();
			
			Map<String, Object> enrollData = new LinkedHashMap<>();
			enrollData.put("source", 				source);
			enrollData.put("subjectId", 			subjectId);
			enrollData.put("creationTimestamp", 	TimeUtil.now());
			enrollData.put("template", 				HashCodec.base64Encode(result.getTemplate()));
			enrollData.put("templateChksum", 		templateChksum);
			
			synchronized (client) {
				// Without the high-resolution image nothing is stored or queued for the
				// enrollment, though the event row below is still written.
				if (imageJpeg2K == null) {
					Log.e(TAG, "incomplete subject data");
				}
				else {
					SQLiteDatabase db = HostDelegate.database;
					String itemSubjectId = (String) enrollData.get("subjectId");
					ContentValues values = new ContentValues();
					values.put("subject_id", 	itemSubjectId);
					values.put("creation_ts", 	(String)enrollData.get("creationTimestamp"));
					values.put("source", 		(String)enrollData.get("source"));
					long rowId = db.insert("T_ENROLLMENT", null, values);					

					// The template cache row is written only if the enrollment insert succeeded,
					// since insert returns -1 on failure.
					if (rowId >= 0 && enrollData.get("template") != null) {
						values = new ContentValues();
						values.put("subject_id", 	itemSubjectId);
						values.put("t", 			(String)enrollData.get("template"));
						values.put("csum", 			(String)enrollData.get("templateChksum"));
						db.insert("T_TEMPLATECACHE", null, values);
					}

					// enqueue json and image for sync
					Map<String, Object> oSubject = new LinkedHashMap<>();
					oSubject.put("subjectId", 		enrollData.get("subjectId"));
					oSubject.put("templateChksum", 	enrollData.get("templateChksum"));
					
			        // Only the subject id and checksum go into the JSON; the high-resolution image
			        // is passed alongside it as the payload.
			        client.enqueueSyncData(new Gson().toJson(oSubject), 100, imageJpeg2K);					

					// notify
					client.notify();
				}
			}			
		}
		else if (eventType == XBIOEvent.EVENT_VERIFICATION) {
			// adjust quality
			thumbnailSize = 60;
		}
		
		// create thumbnail
		byte[] image = thumbnail == null? null: BitmapCompressor.compressBitmap(
				thumbnail,
				1,
				thumbnailSize); 	// compress quality
		
		// set thumbnail
		if (image != null) {
			// The thumbnail is kept as base64 text, the form the event image row stores.
			event.setThumbnail(HashCodec.base64Encode(image));    					
		}

		// save to database
		synchronized (client) {
			// Object.notify requires the caller to hold client's monitor, which this block
			// provides; it wakes one thread waiting on client.
			Log.i(TAG, "push event");

			SQLiteDatabase db = HostDelegate.database;
			
			String id = UUID.randomUUID().toString();
			ContentValues values = new ContentValues();

			values.put("id", 			id);
			values.put("source", 		event.getSender());
			values.put("event_ts", 		event.getTimestamp());
			values.put("event_type", 	event.getType());
			values.put("subject_id", 	event.getSubjectId());
			values.put("rc", 			event.getRc());
			values.put("xrc", 			event.getXrc());
			values.put("journal_ref", 	event.getReference());
			long rowId = db.insert("T_EVENT", null, values);
			
			// Shares the event's id, so a failed event insert leaves no image row without its
			// event.
			if (rowId >= 0 && event.getThumbnail() != null) {
				values = new ContentValues();
				values.put("id", 			id);
				values.put("img", 			event.getThumbnail());
				db.insert("T_EVENTIMAGE", null, values);
			}
			
			// enqueue json and image for sync
			if (event.getThumbnail() != null && event.getThumbnail().length() > 0) {
				// decode here			
				byte[] eventImageData = HashCodec.base64Decode(event.getThumbnail());

				if (eventImageData != null) {
					Map<String, Object> oEvent = new LinkedHashMap<>();
					oEvent.put("source", 			event.getSender());
					oEvent.put("eventTimestamp", 	event.getTimestamp());
					
			        client.enqueueSyncData(new Gson().toJson(oEvent), 200, eventImageData);					
				}
				else {
					Log.e(TAG, "Cannot retrieve thumbnail data");
				}
			}

	        // notify
	        client.notify();
		}
	    
	}

	/**
	 * Maps each listed status to the matching XBIOMobile result code; INTERNAL_ERROR and any
	 * unlisted status fall to RESULT_INTERNAL_ERROR, and a null status throws NullPointerException
	 * from the switch.
	 */
	public static int toResultCode(NStatus status) {
    	switch (status) {
		case SUCCESS: return XBIOMobile.RESULT_OK;
		case MATCH_NOT_FOUND: return XBIOMobile.RESULT_NOT_MATCH;
		case LIVENESS_CHECK_FAILED: return XBIOMobile.RESULT_LIVENESS_CHECK_FAILED;

		case TIMEOUT: return XBIOMobile.RESULT_TIMEOUT;
		case BAD_LIGHTINING: return XBIOMobile.RESULT_BAD_LIGHTING;
		case BAD_QUALITY: return XBIOMobile.RESULT_BAD_QUALITY;
		case BAD_SHARPNESS: return XBIOMobile.RESULT_BAD_SHARPNESS;
		case BAD_POSE: return XBIOMobile.RESULT_BAD_POSE;
		case OCCLUSION: return XBIOMobile.RESULT_OCCLUSION_DETECTED;
		case TOO_NOISY: return XBIOMobile.RESULT_TOO_NOISY;
		case MASK_DETECTED: return XBIOMobile.RESULT_MASK_DETECTED;
		case FACE_NOT_FOUND: return XBIOMobile.RESULT_FACE_NOT_FOUND;
		case TOO_MANY_OBJECTS: return XBIOMobile.RESULT_TOO_MANY_OBJECTS;

		case CANCELED: return XBIOMobile.RESULT_CANCELED;
		case CAMERA_NOT_FOUND: return XBIOMobile.RESULT_CAMERA_NOT_FOUND;
		case MOTION_BLUR: return XBIOMobile.RESULT_MOTION_BLUR;
		case COMPRESSION_ARTIFACTS: return XBIOMobile.RESULT_COMPRESSION_ARTIFACTS;
		case TOO_FAR: return XBIOMobile.RESULT_TOO_FAR;
		case TOO_CLOSE: return XBIOMobile.RESULT_TOO_CLOSE;
		default:
			return XBIOMobile.RESULT_INTERNAL_ERROR;
		}    	 
    }
	
	/**
	 * Gives a short English message per status; unlisted ones read as status.getValue() followed
	 * by " - n/a".
	 */
	public static String describeStatus(NStatus status) {
    	switch (status) {
		case SUCCESS:
			return "Success";

		case MATCH_NOT_FOUND:
			return "Match not found";

		case LIVENESS_CHECK_FAILED:
			return "Liveness check not passed";

		case TIMEOUT:
			return "Timed out";

		case CANCELED:
			return "Cancelled";

		case CAMERA_NOT_FOUND:
			return "Camera not detected";

		case BAD_LIGHTINING:
			return "Bad lighting";

		case BAD_QUALITY:
			return "Poor capture quality";

		case BAD_SHARPNESS:
			return "Poor sharpness";

		case BAD_POSE:
			return "Improper pose";

		case OCCLUSION:
			return "Occlusion detected";
		case TOO_NOISY:
			return "Too much noise on image";

		case MASK_DETECTED:
			return "Mask detected";

		case TOO_MANY_OBJECTS:
			return "Too many objects detected";

		case FACE_NOT_FOUND:
			return "No face detected";

		case MOTION_BLUR:
			return "Motion blur detected";

		case COMPRESSION_ARTIFACTS:
			return "Too much compression artifacts";

		case TOO_FAR:
			return "Face is too far";

		case TOO_CLOSE:
			return "Face is too close";

		case INTERNAL_ERROR:
			return "Internal Error";

		default:
			return status.getValue() + " - n/a";
		}    	 
    }
    	
}
