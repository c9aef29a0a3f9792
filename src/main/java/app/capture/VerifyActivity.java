/*
 * Verification screen for an enrolled subject. On the first resume it reads the launch extras and
 * starts a worker thread. That thread resets the client, checks the host handshake, fetches the
 * subject's template, refreshes the "verification" configuration, picks the camera, raises
 * brightness, and runs verify against the template. Outcomes other than a cancellation are
 * recorded and their image saved, then reportVerificationResult sets the activity result. Any
 * Throwable becomes an internal error, and brightness is restored on every exit path.
 */
package app.capture;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelnenor.face.verification.client.NCapturePreviewEvent;
import com.pelnenor.face.verification.client.NCapturePreviewListener;
import com.pelnenor.face.verification.client.NFaceVerificationClient;
import com.pelnenor.face.verification.client.NOperationResult;
import com.pelnenor.face.verification.client.NStatus;
import com.cyvilix.xbiomobile.R;
import com.cyvilix.xbiomobile.XBIOMobile;
import com.cyvilix.xbiomobile.ntech.gui.NFaceVerificationClientView;
import com.cyvilix.xbiomobile.xbio.model.XBIOEvent;

import eventlog.EventRecorder;
import eventlog.HostDelegate;

import faceclient.FaceClientHolder;

import java.util.LinkedHashMap;

public class VerifyActivity extends CaptureActivity {

    public NFaceVerificationClientView faceView;
    public TextView promptView;
    public boolean started;

    /**
     * Always adds a "resultCode" extra from EventRecorder's mapping. SUCCESS sets RESULT_OK with
     * "matched", CANCELED sets RESULT_CANCELED, and any other status uses the mapped code and its
     * description. A null intent or status is only logged, and no result is set.
     */
    public final void reportVerificationResult(Intent result, NStatus status) {
        if (result == null) {
            Log.e("VerifyActivity", "Intent is null");
            return;
        }

        if (status == null) {
            Log.e("VerifyActivity", "Status is null");
            return;
        }

        Log.i("VerifyActivity", "verification result -> code: " + status.getValue() + ", desc: " + status.name());
        result.putExtra("resultCode", EventRecorder.toResultCode(status));

        int resultCode = 0;
        switch (status) {
            case SUCCESS:
                result.putExtra("message", "matched");
                resultCode = XBIOMobile.RESULT_OK;
                break;

            case CANCELED:
                result.putExtra("message", "canceled");
                resultCode = XBIOMobile.RESULT_CANCELED;
                break;

            default:
                result.putExtra("message", EventRecorder.describeStatus(status));
                resultCode = EventRecorder.toResultCode(status);
                break;
        }

        setResult(resultCode, result);
    }

    /**
     * Copies the subject id and reference into the result intent, then hands the blocking work to
     * a new thread.
     */
    public final void startVerification(LinkedHashMap<String, Object> captureParams) {
        final String sSubjectId = (String)captureParams.get("sSubjectId");
        final String sReference = (String)captureParams.get("sReference");

        Log.d("VerifyActivity", "verify id: " + sSubjectId);

        final HostDelegate hostDelegate = HostDelegate.instance;
        final Intent result = new Intent();
        result.putExtra("subjectId", sSubjectId);
        result.putExtra("referenceNo", sReference);

        new Thread(() -> runVerification(hostDelegate, result, sSubjectId, captureParams, sReference)).start();
    }

    /**
     * Everything runs inside try/finally, so the brightness set below is undone whether the run
     * ends by return, by success or by exception.
     */
    private void runVerification(HostDelegate hostDelegate, Intent result, String sSubjectId, LinkedHashMap captureParams, String sReference) {
        try {
            // cancel any ongoing operation
            FaceClientHolder.getClient().cancel();

            // check host availability
            boolean hostOk;
            // Same handshake check as enrollment: read under the monitor, and notify a waiting
            // thread when the host is not ready.
            synchronized (hostDelegate) {
                hostOk = hostDelegate.handshakeDone && hostDelegate.httpClient != null;
                if (hostOk == false) {
                    hostDelegate.notify();
                }
            }

            if (hostOk == false) {
                Log.e("VerifyActivity", "Host not ready");
                result.putExtra("message", "Host not ready. Try again later");
                setResult(XBIOMobile.RESULT_HOST_NOT_READY, result);
                finish();
                return;
            }

            showPrompt(XBIOMobile.getInstruction("retrieving.subject.data.nl.please.wait"));

            // request subject template
            byte[] arrTemplate = hostDelegate.fetchTemplate(sSubjectId);
            if (arrTemplate == null) {
                Log.e("VerifyActivity", "empty template");
                result.putExtra("message", "retrieving subject data from host failed");
                setResult(XBIOMobile.RESULT_TEMPLATE_RETRIEVAL_FAILED, result);
                finish();
                return;
            }

            showPrompt(XBIOMobile.getInstruction("synchronizing.configuration.nl.please.wait"));

            // Requests the "verification" profile; a failed refresh ends with an internal error.
            boolean configOk = hostDelegate.fetchConfig("verification");
            if (configOk == false) {
                // config update failed
                Log.e("VerifyActivity", "refreshing configuration failed");
                result.putExtra("message", "refreshing configuration failed");
                setResult(XBIOMobile.RESULT_INTERNAL_ERROR, result);
                finish();
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Recomputed after the config refresh, on the UI thread, from the client's
                    // current manual-extraction setting.
                    findViewById(R.id.imgButtonForceCapture).setVisibility(FaceClientHolder.getClient().getUseManualExtraction() ? View.VISIBLE : View.INVISIBLE);
                }
            });

            String sPreferredCamera = (String) captureParams.get("sPreferredCamera");
            if (sPreferredCamera != null) {
                // apply preferred camera
                selectCamera(sPreferredCamera);
            }

            showPrompt("");

            // enforce maximum brightness
            applyBrightnessAsync(true);

            // When verify returns null, no result is set before finish.
            NOperationResult verifyRet = FaceClientHolder.getClient().verify(arrTemplate);
            if (verifyRet != null) {
                // Cancelled outcomes are neither recorded nor have their image saved, but they are
                // still reported.
                if (verifyRet.getStatus() != NStatus.CANCELED) {
                    // verification has been completed -> record
                    EventRecorder.saveEvent(getApplicationContext(), XBIOMobile.getTerminalId(), XBIOEvent.EVENT_VERIFICATION, sSubjectId, sReference, verifyRet);
                    saveCapturedImage(captureParams, verifyRet);
                }
                reportVerificationResult(result, verifyRet.getStatus());
            }
            finish();
        } catch (Throwable tex) {
            Log.e("VerifyActivity", tex.getMessage(), tex);
            result.putExtra("message", tex.getMessage());
            setResult(XBIOMobile.RESULT_INTERNAL_ERROR, result);
            finish();
        } finally {
            // restore default brightness
            applyBrightnessAsync(false);
        }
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
        // Unlike enrollment, there is no cancelled flag; cancelling the client and finishing is
        // all that happens.
        FaceClientHolder.getClient().cancel();
        Intent result = new Intent();
        result.putExtra("message", "user canceled");
        setResult(XBIOMobile.RESULT_CANCELED, result);
        finish();
    }

    public void onCancel(View view) {
        FaceClientHolder.getClient().cancel();
        Intent result = new Intent();
        result.putExtra("message", "user canceled");
        setResult(XBIOMobile.RESULT_CANCELED, result);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_xbioverify);

        faceView = findViewById(R.id.nFaceViewVerify);

        promptView = findViewById(R.id.textViewPrompt);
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
        Log.d("VerifyActivity", "manual capture");
        FaceClientHolder.getClient().force();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Clears the last stored image on each resume, so only this run's capture can be stored.
        XBIOMobile.setLastCapturedImage(null);

        findViewById(R.id.imgButtonForceCapture).setVisibility(FaceClientHolder.getClient().getUseManualExtraction() ? View.VISIBLE : View.INVISIBLE);

        Intent intent = getIntent();
        // The started flag keeps a later resume from launching a second verification.
        if (intent != null && !started) {
            started = true;
            // parse extras
            LinkedHashMap<String, Object> captureParams = readIntentExtras(intent);

            // start verification
            startVerification(captureParams);
        }
    }
}
