/*
 * Runs a background loop that exchanges JSON over HTTP POST with a remote host and keeps a local
 * SQLite database in step with it. The loop first runs an ECDH key agreement to get a shared AES
 * key, which is saved through ParamStore. It then uploads unsynced enrollment rows, event rows and
 * chunked data sessions, flagging or deleting the rows the host accepts. The constructor sets the
 * static connection settings and the database, then starts the thread that runs the loop.
 * enqueueSyncData splits a payload into stored blocks for the data-session sync to send later, and
 * encryptPayload and fetchTemplate share one framing of encrypted data. Every network call goes
 * through the synchronized callService, whose monitor is also the one the loop waits on.
 */
package eventlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.pelnenor.face.verification.client.NFaceVerificationClient;
import com.pelnenor.face.verification.client.NIcaoWarningsExtended;
import com.pelnenor.face.verification.client.NLivenessMode;
import com.cyvilix.xbiomobile.XBIOMobile;
import com.cyvilix.xbiomobile.xbio.model.GenericRequest;
import com.cyvilix.xbiomobile.xbio.model.GenericResponse;
import com.cyvilix.xbiomobile.xbio.model.TemplateRecord;
import com.cyvilix.xbiomobile.xbio.model.XBIOEvent;

import app.util.AesCipher;
import app.util.HashCodec;
import app.util.TimeUtil;

import db.DbHelper;
import db.MissingSettingException;
import db.ParamStore;
import db.SyncSessionDao;

import faceclient.FaceClientHolder;

import sync.SyncData;
import sync.SyncSession;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * <p/>
 * Implementation of HOST communication.
 */

public final class HostDelegate implements Runnable {
    /**
     * One HTTP client with a 30-second read timeout, shared by every instance because it is
     * static.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .build();
    /**
     * Static, so each new instance overwrites the URL that every instance uses; callService
     * appends a path suffix to it.
     */
    public static String serverUrl;
    /**
     * Default header name; the constructor replaces it only when given a non-empty name.
     */
    public static String authHeaderName = "Authorization";
    /**
     * When null, callService sends no auth header at all.
     */
    public static String authToken = null;
    public static HostDelegate instance = null;
    /**
     * Static and shared by every instance; the constructor replaces it with the writable database
     * from DbHelper.
     */
    public static SQLiteDatabase database = null;
    /**
     * Thread that runs run(); it is started by the constructor.
     */
    public Thread syncThread = null;

    /**
     * Device id from ParamStore, sent as "instanceId" by the template, enrollment, event and block
     * requests; the handshake sends the stored "xbiomobile.id" param instead.
     */
    public String instanceId = null;
    /**
     * Set only by run(); while false, syncEnrollments returns at once and syncDataSessions stops
     * after registering new sessions. Once true, run() does not repeat the handshake.
     */
    public boolean handshakeDone = false;

    /**
     * Block length in bytes used by enqueueSyncData; a successful handshake may replace it with
     * the host's "syncMaxBlockSize", which affects only sessions enqueued afterwards.
     */
    public int syncBlockSize = 32768;

    /**
     * The thread starts as the last step, so run() may begin before the caller gets the object
     * back, but only after the database, id and connection fields are set.
     */
    public HostDelegate(Context context, String xServerUrl, String xAuthHeaderName, String xAuthToken) {
        DbHelper dbHelper = DbHelper.getOrCreate(context);
        database = dbHelper.getWritableDatabase();
        instanceId = ParamStore.getDeviceId(context);
        serverUrl = xServerUrl;
        if (xAuthHeaderName != null && xAuthHeaderName.length() > 0) {
            authHeaderName = xAuthHeaderName;
        }
        authToken = xAuthToken;
        syncThread = new Thread(this);
        syncThread.start();
    }

    /**
     * Generates an ephemeral P-256 key pair and sends its public key as "cd". It derives the ECDH
     * secret from the host's "cd" key and uses that secret directly as the AES key. The key is
     * accepted only if AES-CBC over 8 zero bytes matches the host's "cv"; it is then saved under
     * the host's "t" value. Returns true only when every step succeeds; on false, run() retries on
     * the next cycle.
     */
    public final boolean handshake() {
        Log.i("HostDelegate", "handshaking...");
        KeyAgreement keyAgreement;
        Key ephemeralPublicKey;
        try {
            // Any failure to set up the key pair or the agreement returns false before anything is
            // sent.
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("EC");
            ECGenParameterSpec spec = new ECGenParameterSpec("secp256r1");
            keyPairGen.initialize(spec);
            KeyPair keyPair = keyPairGen.generateKeyPair();
            ephemeralPublicKey = keyPair.getPublic();
            keyAgreement = KeyAgreement.getInstance("ECDH");
            keyAgreement.init(keyPair.getPrivate());
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            Log.e("HostDelegate", "required handshake algorithm not supported", e);
            return false;
        }
        GenericRequest request = new GenericRequest();
        request.getPayload().put("version", XBIOMobile.getVersion());
        // The instance id here is read from the stored "xbiomobile.id" param, not from the
        // instanceId field.
        request.getPayload().put("instanceId", ParamStore.getParam(database, "xbiomobile.id"));
        request.getPayload().put("videoFormat", XBIOMobile.getVideoFormat());
        request.getPayload().put("cdv", "01");
        // The public key goes out in its default encoded form, X.509 SubjectPublicKeyInfo for an
        // EC key, as base64; the host's reply is decoded the same way below.
        request.getPayload().put("cd", HashCodec.base64Encode(ephemeralPublicKey.getEncoded()));
        request.setRequestId(UUID.randomUUID().toString());
        request.setTransmissionTimestamp(TimeUtil.timestamp());
        request.setLocalTimestamp(TimeUtil.localTimestamp());
        GenericResponse response = callService("/xbiohandshake", request);
        // 8000 is the success code this handshake and the sync calls check for.
        if (response != null && response.getRc() == 8000) {
            String cd = response.getPayloadStr("cd");
            if (cd == null) {
                Log.e("HostDelegate", "missing handhake data");
                return false;
            }
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(HashCodec.base64Decode(cd));
            KeyFactory keyFactory;
            Key remotePublicKey;
            try {
                keyFactory = KeyFactory.getInstance("EC");
                remotePublicKey = keyFactory.generatePublic(keySpec);
                keyAgreement.doPhase(remotePublicKey, true);
                // ECDH on P-256 yields a 32-byte secret, so the AES key built from it below is 256
                // bits.
                byte[] sharedKey = keyAgreement.generateSecret();
                Log.d("HostDelegate", "shared(" + sharedKey.length + ") : " + HashCodec.sha256HexRange(sharedKey, 0, sharedKey.length));
                Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                SecretKeySpec secretKeySpec = new SecretKeySpec(sharedKey, "AES");
                // The check value uses an all-zero IV and 8 zero bytes. PKCS5 padding turns them
                // into one 16-byte block, so lcv is 16 bytes and its base64 form is 24 characters,
                // which must equal "cv".
                byte[] aesIV = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                aesCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(aesIV));
                byte[] plain = {0, 0, 0, 0, 0, 0, 0, 0};
                byte[] lcv = aesCipher.doFinal(plain);
                if (lcv == null) {
                    return false;
                }
                Log.d("HostDelegate", "lcv : " + HashCodec.base64Encode(lcv));
                if (HashCodec.base64Encode(lcv).compareTo(response.getPayloadStr("cv")) != 0) {
                    Log.e("HostDelegate", "inconsistent handshake data");
                    return false;
                }
                // The key is stored together with the host's "t" value; later requests send that
                // value as "sktime" so the host can tell which key encrypted the data.
                ParamStore.saveSecretKey(database, response.getPayloadStr("t"), sharedKey);
            } catch (NoSuchAlgorithmException e) {
                Log.e("HostDelegate", "required recovery algorithm not supported", e);
                return false;
            } catch (InvalidKeySpecException e) {
                Log.e("HostDelegate", "required recovery spec not supported", e);
                return false;
            } catch (InvalidKeyException e) {
                Log.e("HostDelegate", "recovery failed", e);
                return false;
            } catch (NoSuchPaddingException e) {
                Log.e("HostDelegate", "required padding algorithm not supported", e);
                return false;
            } catch (InvalidAlgorithmParameterException e) {
                Log.e("HostDelegate", "invalid parameter", e);
                return false;
            } catch (IllegalBlockSizeException e) {
                Log.e("HostDelegate", "illegal block size", e);
                return false;
            } catch (BadPaddingException e) {
                Log.e("HostDelegate", "bad padding", e);
                return false;
            }
            // A non-empty "syncMaxBlockSize" is parsed as an int and replaces the block size used
            // by later enqueueSyncData calls.
            String sSize = response.getPayloadStr("syncMaxBlockSize");
            if (sSize != null && sSize.length() != 0) {
                syncBlockSize = Integer.parseInt(sSize);
            }
            return response.getRc() == 8000;
        }
        // A reply with a code other than 8000 is logged with the host's message; no reply at all
        // just returns false.
        if (response != null) {
            Log.e("HostDelegate", response.getMsg());
        }
        return false;
    }

    /**
     * Requests the encrypted template of one subject and returns the plain bytes, or null. Success
     * here is rc 0, not 8000. The reply's "sktime" must equal the stored "t", and the decrypted
     * data must carry the marker bytes that encryptPayload writes at positions 1, 2, 4, 5 and 7.
     * The 8-byte header is stripped, so a 108-byte decrypted buffer yields a 100-byte template.
     */
    public final byte[] fetchTemplate(String subjectId) {
        byte[] templateData = null;
        // A null param map means there is no stored key, so nothing is requested.
        LinkedHashMap<String, String> params = ParamStore.loadParams(database);
        if (params == null) {
            return null;
        }
        GenericRequest request = new GenericRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setTransmissionTimestamp(TimeUtil.timestamp());
        request.setLocalTimestamp(TimeUtil.localTimestamp());
        request.getPayload().put("instanceId", instanceId);
        request.getPayload().put("sktime", params.get("t"));
        request.getPayload().put("id", subjectId);
        // The version sent with a template request is the fixed string "13".
        request.getPayload().put("version", "13");
        Log.i("HostDelegate", new Gson().toJson(request));
        GenericResponse response = this.callService("/template", request);
        if (response != null && response.getRc() == 0) {
            String encryptedTemplate = response.getPayloadStr("template");
            String expectedSkTime = params.get("t");
            String skTime = response.getPayloadStr("sktime");
            // A reply tied to a different key time cannot be decrypted with the stored key, so it
            // is rejected.
            if (expectedSkTime.compareTo(skTime) != 0) {
                Log.e("HostDelegate", "Unwrap data not available");
                return null;
            }
            byte[] sk = HashCodec.base64Decode(params.get("sk"));
            byte[] encryptedData = HashCodec.base64Decode(encryptedTemplate);
            // The decoded key is copied into its own array before it is wrapped in the AES key
            // spec.
            byte[] sharedKey = new byte[sk.length];
            System.arraycopy(sk, 0, sharedKey, 0, sk.length);
            SecretKeySpec secretKeySpec = new SecretKeySpec(sharedKey, "AES");
            ByteBuffer dec = AesCipher.aesCbcCrypt(secretKeySpec, encryptedData, Cipher.DECRYPT_MODE);
            // Only the fixed header positions are tested; positions 0, 3 and 6 hold random bytes
            // from encryptPayload and are ignored.
            if (dec != null && dec.get(1) == 0x58 && dec.get(2) == 0x4c && dec.get(4) == 0x21 && dec.get(5) == 0x6e && dec.get(7) == 0x6b) {
                // The length is taken from the whole backing array of the decrypted buffer, minus
                // the 8 header bytes.
                byte[] decData = new byte[dec.array().length - 8];
                System.arraycopy(dec.array(), 8, decData, 0, decData.length);
                templateData = decData;
            }
        }
        return templateData;

    }

    /**
     * Sends the stored "<tenant>.meta" value and stores every entry of the host's map under the
     * tenant key. It then reads required "<tenant>." settings back from the store and applies them
     * to the shared face client. Returns false on no reply, a code other than 8000, or a missing
     * required setting. Returns true when the settings were applied, and also when the reply
     * carries no map for the tenant, in which case nothing is stored or applied.
     */
    public final boolean fetchConfig(String tenant) {
        String msg;
        String key;
        byte val;
        int number;
        GenericRequest request = new GenericRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setTransmissionTimestamp(TimeUtil.timestamp());
        request.setLocalTimestamp(TimeUtil.localTimestamp());
        String configMeta = ParamStore.getParam(database, tenant + ".meta");
        request.getPayload().put("configMeta", configMeta);
        GenericResponse response = this.callService("/config/" + tenant, request);
        if (response == null) {
            msg = "no response > check connection";
        } else if (response.getRc() == 8000) {
            if (response.getPayload() != null) {
                // Gson turns JSON objects into LinkedTreeMap, so the tenant's settings arrive as a
                // map that is cast to string keys and values.
                LinkedTreeMap<String, String> configParams = (LinkedTreeMap<String, String>) response.getPayload().get(tenant);
                if (configParams != null) {
                    // Settings are written before being read back, so a value stored by an earlier
                    // call still satisfies a required key missing from this reply.
                    for (Map.Entry<String, String> entry : configParams.entrySet()) {
                        ParamStore.putParam(database, entry.getKey(), entry.getValue());
                    }
                    NFaceVerificationClient client = FaceClientHolder.getClient();
                    String configName = tenant + ".";
                    try {
                        // The matching threshold is required and applied only for the
                        // "verification" tenant.
                        if (tenant.compareTo("verification") == 0) {
                            number = Integer.parseInt(this.getRequiredSetting(configName + "matching.threshold"));
                            client.setMatchingThreshold(number);
                        }
                        // Any value other than "true", in any letter case, turns manual extraction
                        // off.
                        client.setUseManualExtraction(this.getRequiredSetting(configName + "manualCapture").toLowerCase().compareTo("true") == 0);
                        // Threshold values are parsed as a byte, so they must lie between -128 and
                        // 127; "200" throws NumberFormatException, which the
                        // MissingSettingException handler does not catch.
                        val = Byte.parseByte(this.getRequiredSetting(configName + "quality.threshold"));
                        client.setQualityThreshold(val);
                        // Upper-casing lets "custom" match the CUSTOM constant; a name that
                        // matches no constant makes valueOf throw IllegalArgumentException.
                        key = this.getRequiredSetting(configName + "livenessMode").toUpperCase();
                        client.setLivenessMode(NLivenessMode.valueOf(key));
                        // The action sequence is required only in CUSTOM mode.
                        if (client.getLivenessMode() == NLivenessMode.CUSTOM) {
                            key = this.getRequiredSetting(configName + "livenessCustomActionSequence");
                            client.setLivenessCustomActionSequence(key);
                        }
                        val = Byte.parseByte(this.getRequiredSetting(configName + "liveness.threshold"));
                        client.setLivenessThreshold(val);
                        val = Byte.parseByte(this.getRequiredSetting(configName + "liveness.passive.sensitivity"));
                        client.setPassiveLivenessSensitivityThreshold(val);
                        val = Byte.parseByte(this.getRequiredSetting(configName + "liveness.passive.quality"));
                        client.setPassiveLivenessQualityThreshold(val);

                        val = Byte.parseByte(this.getRequiredSetting(configName + "liveness.threshold"));
                        client.setLivenessThreshold(val);

                        //timeout in millisec
                        number = Integer.parseInt(this.getRequiredSetting(configName + "livenessBlinkTimeout.threshold"));
                        // The setting is in seconds and the client takes milliseconds, so "5"
                        // becomes 5000.
                        client.setLivenessBlinkTimeout(number * 1000);

                        client.setCheckIcaoCompliance(this.getRequiredSetting(configName + "checkICAOCompliance").toLowerCase().compareTo("true") == 0);

                        // These thresholds are applied only when compliance checking is on. A
                        // missing key here is only logged, so the thresholds listed after it are
                        // not set, yet the method can still return true.
                        if (client.getCheckIcaoCompliance()) {
                            try {
                                this.setIcaoThreshold(NIcaoWarningsExtended.SATURATION, configName + "saturation.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.SHARPNESS, configName + "sharpness.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.BACKGROUND_UNIFORMITY, configName + "backgroundUniformity.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.GRAYSCALE_DENSITY, configName + "grayscaleDensity.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.LOOKING_AWAY, configName + "lookingAway.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.RED_EYE, configName + "redEye.threshold");

                                this.setIcaoThreshold(NIcaoWarningsExtended.FACE_DARKNESS, configName + "faceDarkness.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.WASHED_OUT, configName + "washedOut.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.PIXELATION, configName + "pixelation.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.GLASSES_REFLECTION, configName + "glassesReflection.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.UNNATURAL_SKIN_TONE, configName + "unnaturalSkinTone.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.SKIN_REFLECTION, configName + "skinReflection.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.EXPRESSION, configName + "expression.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.DARK_GLASSES, configName + "darkGlasses.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.BLINK, configName + "blink.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.MOUTH_OPEN, configName + "mouthOpen.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.HEAVY_FRAME, configName + "heavyFrame.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.OCCLUSION, configName + "occlusion.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.RESOLUTION, configName + "resolution.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.MOTION_BLUR, configName + "motionBlur.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.COMPRESSION_ARTIFACTS, configName + "compressionArtifacts.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.OVEREXPOSURE, configName + "overexposure.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.UNDEREXPOSURE, configName + "underexposure.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.GLASSES, configName + "glasses.threshold");
                                this.setIcaoThreshold(NIcaoWarningsExtended.HAT, configName + "hat.threshold");
                            } catch (MissingSettingException mse) {
                                Log.d("HostDelegate", mse.getMessage());
                            }
                        }
                        // A "front" setting in any letter case selects the first camera whose name
                        // contains "Front"; any other value selects "Rear". If no camera name
                        // matches, the current camera is left as it was.
                        String cam = this.getRequiredSetting(configName + "defaultCamera").toLowerCase().compareTo("front") == 0 ? "Front" : "Rear";
                        for (String camera : client.getAvailableCameraNames()) {
                            if (camera.contains(cam)) {
                                client.setCurrentCamera(camera);
                                break;
                            }
                        }
                        return true;
                    } catch (MissingSettingException e) {
                        Log.e("HostDelegate", e.getMessage());
                    }
                    return false;
                }
            }
            // Reached when the reply has no payload or no map for the tenant.
            return true;
        } else {
            msg = response.getMsg();
        }
        Log.d("HostDelegate", msg);
        return false;
    }


    /**
     * Synchronize eligible T_ENROLLMENT entries.
     */
    public final void syncEnrollments() {
        // Templates are sent encrypted with the handshake key, so enrollments wait until the
        // handshake succeeds.
        if (!this.handshakeDone) {
            Log.w("HostDelegate", "Enrollment sync pending handshake");
            return;
        }
        Log.d("HostDelegate", "synchronizing enrollments");
        Cursor cursor = database.query(
                "T_ENROLLMENT",
                new String[] { "subject_id", "creation_ts", "source", "first_name", "middle_name", "last_name", "gender", "dob" }, // column to retrieve
                "sync_ts is null",
                null,
                null,		// group by
                null,		// having
                "creation_ts"); // order by
        // All unsynced rows, oldest first, are read into memory and the cursor is closed before
        // any network call.
        ArrayList<LinkedHashMap<String, String>> enrollmentRecords = new ArrayList<>();
        while (cursor.moveToNext()) {
            LinkedHashMap<String, String> record = new LinkedHashMap<>();
            record.put("subjectId", cursor.getString(0));
            record.put("creationTimestamp", cursor.getString(1));
            record.put("source", cursor.getString(2));
            record.put("firstName", cursor.getString(3));
            record.put("middleName", cursor.getString(4));
            record.put("lastName", cursor.getString(5));
            record.put("gender", cursor.getString(6));
            record.put("dob", cursor.getString(7));
            enrollmentRecords.add(record);
        }
        cursor.close();

        // A subject with no cached template is sent without "template" and "templateChksum".
        for (LinkedHashMap<String, String> enrollmentRecord : enrollmentRecords) {
            String subjectId = enrollmentRecord.get("subjectId");
            // Look up the cached template of this subject
            Cursor templateCursor = database.query(
                    "T_TEMPLATECACHE",
                    new String[] { "t", "csum" }, // column to retrieve
                    "subject_id = ?",
                    new String[] { String.valueOf(subjectId) },
                    null,		// group by
                    null,		// having
                    null); 	// order by
            TemplateRecord tRec = null;
            if (templateCursor.moveToNext()) {
                tRec = new TemplateRecord();
                tRec.setSubjectId(subjectId);
                tRec.setTemplate(templateCursor.getString(0));
                tRec.setChecksum(templateCursor.getString(1));
            }
            templateCursor.close();
            if (tRec != null) {
                enrollmentRecord.put("template", tRec.getTemplate());
                enrollmentRecord.put("templateChksum", tRec.getChecksum());
            }
        }

        // Without the stored key params, nothing is sent and the rows stay unsynced.
        LinkedHashMap<String, String> params = ParamStore.loadParams(database);
        if (params == null) {
            return;
        }
        // Each enrollment is a separate request. A row whose request fails keeps a null sync_ts
        // and is sent again next cycle.
        for (LinkedHashMap<String, String> enrollmentRecord : enrollmentRecords) {
            String subjectId = enrollmentRecord.get("subjectId");

            GenericRequest request = new GenericRequest();
            request.getPayload().put("instanceId", instanceId);
            request.getPayload().put("sktime", params.get("t"));
            String templateStr = enrollmentRecord.get("template"); // stored in Base64 format
            if (templateStr != null && templateStr.length() > 0) {
                // The cached template is stored as base64, so it is decoded and then framed and
                // encrypted by encryptPayload; "templateChksum" is passed on unchanged.
                byte[] template = HashCodec.base64Decode(templateStr);
                byte[] sk = HashCodec.base64Decode(params.get("sk"));
                byte[] encryptedTemplate = encryptPayload(sk, template);
                enrollmentRecord.put("template", HashCodec.base64Encode(encryptedTemplate));
            }
            // Serve 1 enrollment record; fit request's requirement
            request.getPayload().putAll(enrollmentRecord);

            request.setRequestId(UUID.randomUUID().toString());
            request.setTransmissionTimestamp(TimeUtil.timestamp());
            request.setLocalTimestamp(TimeUtil.localTimestamp());
            GenericResponse response = this.callService("/enroll", request);
            if (response == null || response.getRc() != 8000) {
                continue;
            }
            // Accepted by host; we can flag sync_ts
            ContentValues record = new ContentValues();
            record.put("sync_ts", TimeUtil.timestamp());
            database.update("T_ENROLLMENT", record, "subject_id = ?", new String[] { String.valueOf(subjectId) });
        }
    }

    /**
     * Synchronize eligible T_EVENT entries.
     */
    public final void syncEvents() {
        // Events are sent without encryption, so unlike enrollments they do not wait for the
        // handshake. Rows are sent oldest first, and each accepted event is deleted locally with
        // its image row.
        Log.d("HostDelegate", "synchronizing events");
        Cursor cursor = database.query(
                "T_EVENT",
                new String[] { "source", "event_ts", "event_type", "subject_id", "rc", "xrc", "journal_ref" }, // column to retrieve
                "sync_ts is null",
                null,
                null,		// group by
                null,		// having
                "event_ts"); // order by
        ArrayList<XBIOEvent> listOfEvents = new ArrayList<>();
        while (cursor.moveToNext()) {
            XBIOEvent evt = new XBIOEvent();
            evt.setSender(cursor.getString(0));
            evt.setTimestamp(cursor.getString(1));
            evt.setType(cursor.getInt(2));
            evt.setSubjectId(cursor.getString(3));
            evt.setRc(cursor.getInt(4));
            evt.setXrc(cursor.getInt(5));
            // The reference column is optional; "reference" is left out of the payload when it is
            // null.
            if (!cursor.isNull(6)) {
                evt.setReference(cursor.getString(6));
            }
            listOfEvents.add(evt);
        }
        cursor.close();
        for (XBIOEvent evt : listOfEvents) {
            GenericRequest request = new GenericRequest();
            request.getPayload().put("instanceId", instanceId);
            request.getPayload().put("source", evt.getSender());
            request.getPayload().put("type", evt.getType());
            request.getPayload().put("eventTimestamp", evt.getTimestamp());
            request.getPayload().put("subjectId", evt.getSubjectId());
            request.getPayload().put("rc", evt.getRc());
            request.getPayload().put("xrc", evt.getXrc());
            if (evt.getReference() != null) {
                request.getPayload().put("reference", evt.getReference());
            }
            request.setRequestId(UUID.randomUUID().toString());
            request.setTransmissionTimestamp(TimeUtil.timestamp());
            request.setLocalTimestamp(TimeUtil.localTimestamp());
            GenericResponse response = this.callService("/xbioevent", request);
            // A rejected or unanswered event keeps its row and is retried next cycle.
            if (response == null || response.getRc() != 8000) {
                continue;
            }
            // Accepted by host; we can remove local entry
            Cursor eventCursor = database.query(
                    "T_EVENT",
                    new String[] { "id" }, // column to retrieve
                    "source = ? AND event_ts = ?",
                    new String[] { String.valueOf(evt.getSender()), String.valueOf(evt.getTimestamp()) },
                    null,		// group by
                    null,		// having
                    null); 	// order by
            // An event that shares its source and time with one already sent was deleted with it.
            if (!eventCursor.moveToNext()) {
                eventCursor.close();
                continue;
            }
            String id = eventCursor.getString(0);
            eventCursor.close();
            database.delete("T_EVENT", "id = ?", new String[] { String.valueOf(id) });
            // The image row uses the same id as its event row.
            database.delete("T_EVENTIMAGE", "id = ?", new String[] { String.valueOf(id) });
            // This removes every other row with the same source and timestamp, which is the case
            // the comment above covers.
            database.delete("T_EVENT", "source = ? AND event_ts = ?", new String[] { String.valueOf(evt.getSender()), String.valueOf(evt.getTimestamp()) });
        }
    }

    /**
     * Synchronize all eligible T_SYNCSESSION entries.
     */
    public final void syncDataSessions() {
        // Runs in two phases. First, sessions without a host session id are registered through
        // /sync/init, with no need for the handshake. Then, once the handshake is done, each open
        // session's unsent blocks are encrypted and stored in position order, and the session is
        // finalized.
        Log.i("HostDelegate", "synchronizing data sessions");
        // enqueueSyncData inserts sessions with no session_id, so each new session is picked up
        // here.
        ArrayList<SyncSession> newSessions = SyncSessionDao.querySessions(database, "session_id is null");
        for (SyncSession session : newSessions) {
            GenericRequest request = new GenericRequest();
            request.getPayload().put("source", session.source);
            request.getPayload().put("dataType", session.dataType);
            request.getPayload().put("dataSize", session.dataSize);
            request.getPayload().put("totalBlock", session.totalBlock);
            request.getPayload().put("dataChecksum", session.dataChksum);
            request.getPayload().put("recordReference", session.recordReference);
            request.setRequestId(UUID.randomUUID().toString());
            request.setTransmissionTimestamp(TimeUtil.timestamp());
            request.setLocalTimestamp(TimeUtil.localTimestamp());
            GenericResponse response = this.callService("/sync/init", request);
            if (response == null || response.getRc() != 8000) {
                continue;
            }
            // Accepted by host; update local entry
            String sessionId = response.getPayloadStr("sessionId");
            // When the id is missing or empty, the row keeps a null session_id and registration is
            // tried again next cycle.
            if (sessionId != null && sessionId.length() > 0) {
                ContentValues record = new ContentValues();
                record.put("session_id", sessionId);
                database.update("T_SYNCSESSION", record, "ticket = ?", new String[] { String.valueOf(session.ticket) });
            }
        }
        if (!this.handshakeDone) {
            Log.w("HostDelegate", "Data sync pending handshake");
            return;
        }
        LinkedHashMap<String, String> params = ParamStore.loadParams(database);
        if (params == null) {
            return;
        }
        Log.i("HostDelegate", "synchronizing data blocks");
        // The query runs after registration, so sessions registered earlier in this call are
        // already included.
        ArrayList<SyncSession> activeSessions = SyncSessionDao.querySessions(database, "session_id is not null AND completion_ts is null AND cancelation_ts is null");
        for (SyncSession session : activeSessions) {
            Cursor cursor = database.query(
                    "T_SYNCDATA",
                    new String[] { "ticket", "position", "data_block", "block_size", "data_chksum", "sync_ts" }, // column to retrieve
                    "ticket = ? AND sync_ts is null",
                    new String[] { String.valueOf(session.ticket) },
                    null,		// group by
                    null,		// having
                    "position"); // order by
            ArrayList<SyncData> listOfData = new ArrayList<>();
            while (cursor.moveToNext()) {
                SyncData data = new SyncData();
                data.ticket = cursor.getString(0);
                data.position = cursor.getInt(1);
                data.dataBlock = cursor.getString(2);
                data.blockSize = cursor.getInt(3);
                data.dataChksum = cursor.getString(4);
                data.syncTimestamp = cursor.getString(5); // always null
                listOfData.add(data);
            }
            cursor.close();

            // Each block is a separate request; a failed block keeps a null sync_ts and is picked
            // up next cycle.
            for (SyncData data : listOfData) {
                GenericRequest request = new GenericRequest();
                request.getPayload().put("instanceId", instanceId);
                request.getPayload().put("sktime", params.get("t"));
                request.getPayload().put("sessionId", session.sessionId);
                request.getPayload().put("position", data.position);
                // Blocks are stored base64-encoded, so they are decoded, framed and encrypted with
                // the stored key before sending.
                byte[] dataBlockBlob = HashCodec.base64Decode(data.dataBlock);
                byte[] sk = HashCodec.base64Decode(params.get("sk"));
                byte[] encryptedBlock = encryptPayload(sk, dataBlockBlob);
                request.getPayload().put("dataBlock", HashCodec.base64Encode(encryptedBlock));
                request.getPayload().put("blockSize", data.blockSize);
                // The checksum is the one enqueueSyncData computed over the plain block, not over
                // the encrypted bytes.
                request.getPayload().put("dataChecksum", data.dataChksum);
                request.getPayload().put("transmissionTime", TimeUtil.timestamp());
                request.setRequestId(UUID.randomUUID().toString());
                request.setTransmissionTimestamp(TimeUtil.timestamp());
                request.setLocalTimestamp(TimeUtil.localTimestamp());
                GenericResponse response = this.callService("/sync/store", request);
                if (response == null || response.getRc() != 8000) {
                    continue;
                }
                // Host accepts chunk; flag sync as done
                String receivedTimestamp = response.getPayloadStr("receivedTimestamp");
                // The host's "receivedTimestamp" is stored as the block's sync_ts; without it the
                // block stays pending even though the host answered 8000.
                if (receivedTimestamp != null && receivedTimestamp.length() > 0) {
                    ContentValues record = new ContentValues();
                    record.put("sync_ts", receivedTimestamp);
                    // One block is matched by ticket and position.
                    database.update("T_SYNCDATA", record, "ticket = ? AND position=" + data.position, new String[] { String.valueOf(session.ticket) });
                }
            }

            Log.i("HostDelegate", "finalize  session id : " + session.sessionId);
            // Finalize is sent after the block loop whether or not every block was accepted; only
            // the host's 8000 reply marks the session complete.
            GenericRequest request = new GenericRequest();
            request.getPayload().put("sessionId", session.sessionId);
            request.setRequestId(UUID.randomUUID().toString());
            request.setTransmissionTimestamp(TimeUtil.timestamp());
            request.setLocalTimestamp(TimeUtil.localTimestamp());
            GenericResponse response = this.callService("/sync/finalize", request);
            if (response != null && response.getRc() == 8000) {
                Log.i("HostDelegate", "sync ticket: " + session.ticket + ", sessionIs: " + session.sessionId + " COMPLETED");
                ContentValues record = new ContentValues();
                record.put("completion_ts", TimeUtil.timestamp());
                database.update("T_SYNCSESSION", record, "ticket = ?", new String[] { String.valueOf(session.ticket) });
                // This deletes sent blocks of every session, not just the finalized one.
                database.delete("T_SYNCDATA", "sync_ts is not null", null);
            }
        }
    }

    /**
     * POST the specified request to the given URL.
     *
     * @param suffix
     *            the URL suffix.
     * @param request
     *            the request.
     *
     * @return the response or null if there is an error.
     */
    public final synchronized GenericResponse callService(String suffix, GenericRequest request) {
        // Synchronized on this object, so calls from the loop and from other threads run one at a
        // time. It shares this monitor with enqueueSyncData and with the wait in run(). Returns
        // the parsed response for a successful HTTP status with a body, and null for other
        // statuses, a missing body or an I/O failure.
        Log.d("HostDelegate", "calling service : " + suffix);
        Gson gson = new Gson();
        String serializedRequest = gson.toJson(request);
        Request.Builder httpRequestBuilder = new Request.Builder()
                .url(serverUrl + suffix)
                .post(RequestBody.create(serializedRequest, MediaType.parse("application/json")));
        // The token is added under the configured header name only when one was given to the
        // constructor.
        if (authToken != null) {
            httpRequestBuilder.addHeader(authHeaderName, authToken);
        }
        Request httpRequest = httpRequestBuilder.build();
        try {
            Response httpResponse = httpClient.newCall(httpRequest).execute();
            if (httpResponse.isSuccessful()) {
                ResponseBody httpResponseBody = httpResponse.body();
                if (httpResponseBody != null) {
                    // Reading the body with string() consumes and closes it.
                    String responseText = httpResponseBody.string();
                    return gson.fromJson(responseText, GenericResponse.class);
                }
            } else {
                Log.d("HostDelegate", "HTTP response : " + httpResponse.code());
                // An unsuccessful response is closed so its connection is released before null is
                // returned.
                httpResponse.close();
            }
        } catch (SocketTimeoutException e) {
            Log.e("HostDelegate", e.getMessage(), e);
        } catch (ConnectException e) {
            Log.e("HostDelegate", "Unable to connect : " + e.getMessage());
        } catch (IOException e) {
            Log.e("HostDelegate", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Deletes what earlier syncs have finished: blocks that were sent, sessions that are complete
     * or canceled, and enrollments flagged as synced together with their cached templates.
     */
    public final void performHousekeeping() {
        Log.i("HostDelegate", "performing housekeeping");
        database.delete("T_SYNCDATA", "sync_ts is not null", null);
        database.delete("T_SYNCSESSION", "completion_ts is not null OR cancelation_ts is not null",  null);
        Cursor cursor = database.query(
                "T_ENROLLMENT",
                new String[] { "subject_id" }, // column to retrieve
                "sync_ts is not null",
                null,
                null,		// group by
                null,		// having
                "creation_ts"); // order by
        // Each enrollment's cached template is deleted along with the enrollment row.
        while (cursor.moveToNext()) {
            String subjectId = cursor.getString(0);
            database.delete("T_ENROLLMENT", "subject_id = ?", new String[] { String.valueOf(subjectId) });
            database.delete("T_TEMPLATECACHE", "subject_id = ?", new String[] { String.valueOf(subjectId) });
        }
        cursor.close();
    }

    /**
     * Stores data for later upload and sends nothing itself. It writes one session row plus one
     * row per block, each block base64-encoded with its own SHA-256. For 70000 bytes at 32768 per
     * block, the remainder 4464 is not zero, so there are 70000/32768 + 1 = 3 blocks. Empty data
     * gives 0 blocks and a session with total_block 0.
     */
    public final synchronized void enqueueSyncData(String reference, int dataType, byte[] data) {
        Log.i("HostDelegate", "synchronizing : " + reference);
        int blockCount = data.length % this.syncBlockSize == 0 ? data.length / this.syncBlockSize : (data.length / this.syncBlockSize) + 1;
        // Hex SHA-256 over the whole payload, sent as the session's "dataChecksum" when the
        // session is registered.
        String dataChksum = HashCodec.sha256HexRange(data, 0, data.length);

        // The random ticket links the session row to its block rows until the host assigns a
        // session id.
        String ticket = UUID.randomUUID().toString();
        ContentValues record = new ContentValues();
        record.put("ticket", ticket);
        record.put("source", XBIOMobile.getTerminalId());
        record.put("creation_ts", TimeUtil.timestamp());
        record.put("data_type", dataType);
        record.put("data_size", data.length);
        record.put("total_block", blockCount);
        record.put("data_chksum", dataChksum);
        record.put("record_ref", reference);
        database.insert("T_SYNCSESSION", null, record);

        for (int i = 0; i < blockCount; i++) {
            // Only the last block takes the remainder: for 70000 bytes it is 70000 - 2*32768 =
            // 4464. For 65536 bytes both blocks are 32768 long.
            int blockSize = i == (blockCount - 1) ? data.length - i * this.syncBlockSize : this.syncBlockSize;
            String dataBlock = Base64.encodeToString(data, i * this.syncBlockSize, blockSize, Base64.URL_SAFE);
            String dataBlockChksum = HashCodec.sha256HexRange(data, i * this.syncBlockSize, blockSize);
            Log.d("HostDelegate", "store sync block " + i + " size " + blockSize);
            ContentValues syncDataRecord = new ContentValues();
            // Each block row gets its own random id; blocks are later read back by ticket in
            // position order.
            syncDataRecord.put("id", UUID.randomUUID().toString());
            syncDataRecord.put("ticket", ticket);
            syncDataRecord.put("position", i);
            syncDataRecord.put("data_block", dataBlock);
            syncDataRecord.put("block_size", blockSize);
            syncDataRecord.put("data_chksum", dataBlockChksum);
            database.insert("T_SYNCDATA", null, syncDataRecord);
        }
    }

    /**
     * Puts an 8-byte header in front of the data: random bytes at positions 0, 3 and 6 and fixed
     * marker bytes at 1, 2, 4, 5 and 7, which fetchTemplate checks after decrypting. The framed
     * data, 108 bytes for a 100-byte input, is then encrypted with AES through AesCipher using a
     * copy of the key. Returns null when AesCipher returns null.
     */
    public static byte[] encryptPayload(byte[] sk, byte[] data) {
        byte[] randomHeader = new byte[3];
        new Random().nextBytes(randomHeader);
        ByteBuffer paddedData = ByteBuffer.allocate(data.length + 8);
        paddedData.put(randomHeader[2]);
        paddedData.put((byte) 0x58);
        paddedData.put((byte) 0x4c);
        paddedData.put(randomHeader[0]);
        paddedData.put((byte) 0x21);
        paddedData.put((byte) 0x6e);
        paddedData.put(randomHeader[1]);
        paddedData.put((byte) 0x6b);
        paddedData.put(data);

        byte[] paddedDataBytes = paddedData.array();
        byte[] sharedKey = new byte[sk.length];
        System.arraycopy(sk, 0, sharedKey, 0, sk.length);
        SecretKeySpec secretKeySpec = new SecretKeySpec(sharedKey, "AES");
        ByteBuffer enc = AesCipher.aesCbcCrypt(secretKeySpec, paddedDataBytes, Cipher.ENCRYPT_MODE);
        if (enc == null) {
            return null;
        }
        // The result is a copy of the encrypted buffer's whole backing array.
        byte[] encData = new byte[enc.array().length];
        System.arraycopy(enc.array(), 0, encData, 0, encData.length);
        return encData;
    }

    /**
     * Loops forever. Each cycle first retries the handshake if it has not yet succeeded, then
     * syncs enrollments, events and data sessions, and then runs housekeeping so rows accepted in
     * this cycle are deleted at once. It then waits up to 60 seconds on this object's monitor,
     * which releases the lock for callService and enqueueSyncData. An interrupt during the wait is
     * logged and the loop starts a new cycle.
     */
    @Override
    public final void run() {
        while (true) {
            try {
                while (true) {
                    if (!this.handshakeDone) {
                        this.handshakeDone = this.handshake();
                        Log.i("HostDelegate", this.handshakeDone ? "Handshake SUCCESSFUL!" : "Handshake FAILED!");
                    }
                    this.syncEnrollments();
                    this.syncEvents();
                    this.syncDataSessions();
                    performHousekeeping();
                    Log.i("HostDelegate", TimeUtil.timestamp() + " GOING IDLE for 60000ms");
                    synchronized (this) {
                        wait(60000);
                    }
                    Log.i("HostDelegate", TimeUtil.timestamp() + " WAKE UP");
                }
            } catch (InterruptedException e) {
                Log.w("HostDelegate", "wait is interrupted");
                continue;
            }
        }
    }

    /**
     * Reads one setting from the store and throws MissingSettingException when it is absent; an
     * empty string counts as present.
     */
    public final String getRequiredSetting(String configKey) throws MissingSettingException {
        String key = ParamStore.getParam(database, configKey);
        if (key == null) {
            throw new MissingSettingException(configKey + " not present");
        }
        return key;
    }

    /**
     * Reads the required setting, parses it as a byte between -128 and 127, and applies it to the
     * shared face client as the threshold for the given warning type.
     */
    public final void setIcaoThreshold(NIcaoWarningsExtended warningType, String configKey) throws MissingSettingException {
        NFaceVerificationClient client = FaceClientHolder.getClient();
        String paramValue = this.getRequiredSetting(configKey);
        byte threshold = Byte.parseByte(paramValue);
        client.setIcaoWarningExtendedThreshold(warningType, threshold);
    }

}
