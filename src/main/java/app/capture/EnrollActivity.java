/*
 * Enrollment screen for a subject. On the first resume it reads the launch extras and starts a
 * worker thread. That thread checks the host handshake, asks the host (/enroll/init) whether the
 * subject may enroll, refreshes the "enrollment" configuration, and captures a template. It then
 * trades the device registration key for a server key (/license) and finishes the operation with
 * that key. Every failure sets its own result code and message and then finishes the activity. The
 * volatile cancelled flag is shared between the UI handlers and the worker, so a cancelled run
 * stops without overwriting the result.
 */
package app.capture;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.HashCodec;
import app.util.TimeUtil;

import com.pelnenor.face.verification.client.NCapturePreviewEvent;
import com.pelnenor.face.verification.client.NCapturePreviewListener;
import com.pelnenor.face.verification.client.NFaceVerificationClient;
import com.pelnenor.face.verification.client.NOperationResult;
import com.pelnenor.face.verification.client.NStatus;
import com.cyvilix.xbiomobile.R;
import com.cyvilix.xbiomobile.XBIOMobile;
import com.cyvilix.xbiomobile.ntech.gui.NFaceVerificationClientView;
import com.cyvilix.xbiomobile.xbio.model.GenericRequest;
import com.cyvilix.xbiomobile.xbio.model.GenericResponse;
import com.cyvilix.xbiomobile.xbio.model.XBIOEvent;

import db.DbHelper;

import eventlog.EventRecorder;
import eventlog.HostDelegate;

import faceclient.FaceClientHolder;

import java.util.LinkedHashMap;
import java.util.UUID;

public class EnrollActivity extends CaptureActivity {

    /**
     * Receives every preview event from the client listener and, at the end, the final operation
     * result.
     */
    public NFaceVerificationClientView faceView;
    public TextView promptView;
    /**
     * Set by the back button and the cancel button, and checked before capture starts and after it
     * returns so a cancelled run stops without reporting further.
     */
    public volatile boolean cancelled;
    /**
     * Set on the first resume so enrollment starts only once per activity instance, even if the
     * activity is resumed again.
     */
    public boolean started;

    /**
     * Opens the writable database through the helper singleton as soon as the activity object is
     * built, before onCreate.
     */
    public EnrollActivity() {
        DbHelper.getInstance().getWritableDatabase();

        cancelled = false;
    }

    /**
     * The subject id and reference go into the result intent before the worker starts, so every
     * result the worker sets carries them.
     */
    public final void startEnrollment(LinkedHashMap<String, Object> captureParams) {
        final String sSubjectId = (String)captureParams.get("sSubjectId");
        final String sReference = (String)captureParams.get("sReference");

        Log.d("EnrollActivity", "create template for id: " + sSubjectId);

        final HostDelegate hostDelegate = HostDelegate.instance;
        final Intent result = new Intent();
        result.putExtra("subjectId", sSubjectId);
        result.putExtra("referenceNo", sReference);

        // The whole sequence blocks on network and capture, so it runs off the UI thread. It is
        // started on the first onResume only.
        new Thread(() -> runEnrollment(hostDelegate, result, sSubjectId, captureParams, sReference)).start();
    }

    /**
     * Runs entirely on the worker thread. The steps are ordered: host check, subject permission,
     * client reset, config refresh, camera choice, capture, key exchange, finish. Each early
     * return either finishes with a result or, when cancelled, leaves the result set by the cancel
     * handler.
     */
    private void runEnrollment(HostDelegate hostDelegate, Intent result, String sSubjectId, LinkedHashMap captureParams, String sReference) {
        // check host availability
        boolean hostOk;
        // Handshake state is read under hostDelegate's monitor. When it is not ready, notify wakes
        // one thread waiting on that monitor, if there is one.
        synchronized (hostDelegate) {
            hostOk = hostDelegate.handshakeDone && hostDelegate.httpClient != null;
            if (hostOk == false) {
                hostDelegate.notify();
            }
        }

        if (hostOk == false) {
            Log.e("EnrollActivity", "Host not ready");
            result.putExtra("message", "Host not ready. Try again later");
            setResult(XBIOMobile.RESULT_HOST_NOT_READY, result);
            finish();
            return;
        }

        showPrompt(XBIOMobile.getInstruction("validating.subject.nl.please.wait"));

        // request subject validation
        GenericRequest initReq = new GenericRequest();
        initReq.getPayload().put("subjectId", sSubjectId);

        initReq.setRequestId(UUID.randomUUID().toString());
        initReq.setTransmissionTimestamp(TimeUtil.transmissionTimestamp());
        initReq.setLocalTimestamp(TimeUtil.localTimestamp());

        GenericResponse initRsp = hostDelegate.callService("/enroll/init", initReq);
        // Only rc 8000 counts as permitted; a null response from a failed call is treated the same
        // as a refusal.
        boolean enrollmentOk = initRsp != null && initRsp.getRc() == 8000;
        if (enrollmentOk == false) {
            // enrollment not allowed
            Log.e("EnrollActivity", "subject enrollment not allowed");
            result.putExtra("message", "enrollment not allowed for subject");
            setResult(XBIOMobile.RESULT_ENROLLMENT_NOT_ALLOWED_FOR_SUBJECT, result);
            finish();
            return;
        }

        // return client to init state
        FaceClientHolder.getClient().cancel();
        if (cancelled) {
            return;
        }

        showPrompt(XBIOMobile.getInstruction("synchronizing.configuration.nl.please.wait"));

        // The "enrollment" profile is requested; if the refresh fails, the run ends with an
        // internal error.
        boolean configOk = hostDelegate.fetchConfig("enrollment");
        if (configOk == false) {
            // config update failed
            Log.e("EnrollActivity", "refreshing configuration failed");
            result.putExtra("message", "refreshing configuration failed");
            setResult(XBIOMobile.RESULT_INTERNAL_ERROR, result);
            finish();
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Recomputed after the config refresh, using the client's current
                // manual-extraction setting; view changes must run on the UI thread.
                findViewById(R.id.imgButtonForceEnroll).setVisibility(FaceClientHolder.getClient().getUseManualExtraction() ? View.VISIBLE : View.INVISIBLE);
            }
        });

        String sPreferredCamera = (String)captureParams.get("sPreferredCamera");
        if (sPreferredCamera != null) {
            // apply preferred camera
            selectCamera(sPreferredCamera);
        }

        showPrompt("");

        // create template
        byte[] arrRegistrationKey = FaceClientHolder.getClient().startCreateTemplate();
        if (cancelled) {
            Log.i("EnrollActivity", "  user cancelled");
            return;
        }

        // validate registration key
        byte[] arrServerKey = null;
        Log.d("EnrollActivity", "  validating registration key");
        if (arrRegistrationKey != null) {
            GenericRequest licenseReq = new GenericRequest();
            licenseReq.getPayload().put("vendorId", "100");
            licenseReq.getPayload().put("registrationKey", HashCodec.base64Encode(arrRegistrationKey));
            licenseReq.setRequestId(UUID.randomUUID().toString());
            licenseReq.setTransmissionTimestamp(TimeUtil.transmissionTimestamp());
            licenseReq.setLocalTimestamp(TimeUtil.localTimestamp());
            GenericResponse licenseRsp = hostDelegate.callService("/license", licenseReq);
            if (licenseRsp != null && licenseRsp.getRc() == 8000) {
                // The host's "serverKey" payload string is base64-decoded into the key passed to
                // finishOperation.
                arrServerKey = HashCodec.base64Decode(licenseRsp.getPayloadStr("serverKey"));
            } else {
                Log.e("HostDelegate", "validation failed");
            }
        }
        if (arrServerKey == null) {
            Log.e("EnrollActivity", "validation error -> template creation failed");
            result.putExtra("message", "enrollment data creation failed");
            setResult(XBIOMobile.RESULT_TEMPLATE_CREATION_FAILED, result);
            finish();
            return;
        }

        Log.d("EnrollActivity", "  finishing operation");
        // The status of the finished operation decides the result; the outcome is also shown on
        // the face view.
        NOperationResult ret = FaceClientHolder.getClient().finishOperation(arrServerKey);
        faceView.setEventInfo(ret);

        // With SUCCESS and a template, the event and image are saved and the result is RESULT_OK.
        // SUCCESS without a template, or any status other than CANCELED, is mapped through
        // EventRecorder. CANCELED gives RESULT_CANCELED.
        if (ret.getStatus() == NStatus.SUCCESS) {
            if (ret.getTemplate() != null) {
                // enrollment done -> save
                Log.i("EnrollActivity", "  enrollment completed");
                EventRecorder.saveEvent(getApplicationContext(), XBIOMobile.getTerminalId(), XBIOEvent.EVENT_ENROLLMENT, sSubjectId, sReference, ret);
                saveCapturedImage(captureParams, ret);
                result.putExtra("message", "enrollment completed");
                setResult(XBIOMobile.RESULT_OK, result);
            } else {
                // template is null
                Log.e("EnrollActivity", "  template creation failed");
                String msg = EventRecorder.describeStatus(ret.getStatus());
                result.putExtra("message", msg);
                setResult(EventRecorder.toResultCode(ret.getStatus()), result);
            }
        } else if (ret.getStatus() == NStatus.CANCELED) {
            Log.i("EnrollActivity", "  enrollment canceled");
            result.putExtra("message", "canceled");
            setResult(XBIOMobile.RESULT_CANCELED, result);
        } else {
            String msg = EventRecorder.describeStatus(ret.getStatus());
            Log.e("EnrollActivity", "  template creation failed : " + msg);
            result.putExtra("message", msg);
            setResult(EventRecorder.toResultCode(ret.getStatus()), result);
        }

        finish();
    }

    /**
     * Posts to the UI thread so the worker can update the prompt.
     */
    public final void showPrompt(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                promptView.setText(message);
            }
        });
    }

    // override back press to finish activity directly
    @Override
    public final void onBackPressed() {
        // The flag is set before cancelling the client, so when the worker's blocked call returns
        // it sees the flag and skips further reporting.
        cancelled = true;
        FaceClientHolder.getClient().cancel();
        Intent result = new Intent();
        result.putExtra("message", "user canceled");
        setResult(XBIOMobile.RESULT_CANCELED, result);
        finish();
    }

    /**
     * Does the same as a back press: raise the flag, cancel the client and finish with
     * RESULT_CANCELED.
     */
    public void onCancel(View view) {
        cancelled = true;
        FaceClientHolder.getClient().cancel();
        Intent result = new Intent();
        result.putExtra("message", "user canceled");
        setResult(XBIOMobile.RESULT_CANCELED, result);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.d("EnrollActivity", "create activity");
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_xbioenroll);

        faceView = findViewById(R.id.nFaceViewEnroll);

        promptView = findViewById(R.id.textViewEnrollPrompt);
        promptView.setText(XBIOMobile.getInstruction("initializing.nl.please.wait"));

        // The client gets this activity as its context before the preview listener is registered;
        // each preview event is forwarded to faceView.
        NFaceVerificationClient.setContext(this);
        FaceClientHolder.getClient().setCapturePreviewListener(new NCapturePreviewListener() {
            @Override
            public void capturePreview(NCapturePreviewEvent event) {
                faceView.setEvent(event);
            }
        });
    }

    public void onManualCapture(View view) {
        Log.d("EnrollActivity", "manual capture");
        // Asks the client to proceed with capture now rather than waiting.
        FaceClientHolder.getClient().force();
    }

    @Override
    public final void onResume() {
        Log.d("EnrollActivity", "resume activity");
        super.onResume();

        // Clears the last stored image on every resume, so a value from an earlier run does not
        // stay behind.
        XBIOMobile.setLastCapturedImage(null);

        findViewById(R.id.imgButtonForceEnroll).setVisibility(FaceClientHolder.getClient().getUseManualExtraction() ? View.VISIBLE : View.INVISIBLE);

        Intent intent = getIntent();
        // The started flag keeps a later resume from launching a second enrollment.
        if (intent != null && !started) {
            started = true;
            // parse extras
            LinkedHashMap<String, Object> captureParams = readIntentExtras(intent);

            // start enrollment
            startEnrollment(captureParams);
        }
    }
}
