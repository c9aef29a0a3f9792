package com.cyvilix.xbiomobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnenor.face.verification.client.NFaceVerificationClient;
import com.pelnenor.face.verification.client.NIcaoWarnings;
import com.pelnenor.face.verification.client.NIcaoWarningsExtended;
import com.pelnenor.face.verification.client.NLivenessMode;
import com.pelnenor.face.verification.client.NVideoFormat;

import db.DbHelper;
import db.ParamStore;
import eventlog.HostDelegate;
import faceclient.FaceClientHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

/**
 * XBIO Mobile is a library that provides easy-to-use mechanism to enroll or verify a subject.
 */
public class XBIOMobile {
    private static final String TAG                  = "XBIOMobile";

    /**
     * The result code to indicate that the capture succeeds.
     */
    public static final int    RESULT_OK                                = 0;

    /**
     * The result code to indicate that the verification yields 'not match'.
     */
    public static final int RESULT_NOT_MATCH              = 1;

    /**
     * The result code to indicate that the liveness check has failed.
     */
    public static final int RESULT_LIVENESS_CHECK_FAILED  = 2;

    /**
     * The result code to indicate that the template image quality is too low.
     */
    public final static int RESULT_BAD_QUALITY       = 101;

    /**
     * The result code to indicate that the lighting condition is not good.
     */
    public final static int RESULT_BAD_LIGHTING      = 102;

    /**
     * The result code to indicate that the picture is blurry.
     */
    public final static int RESULT_BAD_SHARPNESS     = 103;

    /**
     * The result code to indicate that the subject's face is not looking forward and aligned to the camera.
     */
    public final static int RESULT_BAD_POSE          = 104;

    /**
     * The result code to indicate that the front of the face of the subject is occluded.
     */
    public final static int RESULT_OCCLUSION_DETECTED= 105;

    /**
     * The result code to indicate that the subject wears a mask.
     */
    public final static int RESULT_MASK_DETECTED     = 106;

    /**
     * The result code to indicate that the subject's photo is too noisy.
     */
    public final static int RESULT_TOO_NOISY         = 107;

    /**
     * The result code to indicate that too much subject's faces found in scene.
     */
    public final static int RESULT_TOO_MANY_OBJECTS  = 108;

    /**
     * The result code to indicate that the face of the subject is not found.
     */
    public final static int RESULT_FACE_NOT_FOUND    = 109;

    /**
     * The result code to indicate that the subject's photo is blurred due to motion.
     */
    public final static int RESULT_MOTION_BLUR       = 110;

    /**
     * The result code to indicate that the subject appears too far from the camera.
     */
    public final static int RESULT_TOO_FAR           = 111;

    /**
     * The result code to indicate that the subject appears too close from the camera.
     */
    public final static int RESULT_TOO_CLOSE         = 112;

    /**
     * The result code to indicate that the face image shows compression artifacts.
     */
    public final static int RESULT_COMPRESSION_ARTIFACTS = 113;

    /**
     * The result code to indicate that the capture process has timed out.
     */
    public static final int RESULT_TIMEOUT                          = 901;

    /**
     * The result code to indicate that the capture process was canceled before it could finish.
     */
    public static final int RESULT_CANCELED                         = 900;

    /**
     * The result code to indicate that the requested operation has failed due to an internal error.
     */
    public static final int RESULT_INTERNAL_ERROR                   = 1000;

    /**
     * The result code to indicate that the requested operation has failed because the selected camera was not found.
     */
    public static final int RESULT_CAMERA_NOT_FOUND                 = 1001;

    /**
     * The result code to indicate that the requested operation has failed because the host is not ready.
     */
    public static final int RESULT_HOST_NOT_READY                   = 1010;

    /**
     * The result code to indicate that the requested operation has failed because the subject template was not found.
     */
    public static final int RESULT_TEMPLATE_RETRIEVAL_FAILED        = 1011;

    /**
     * The result code to indicate that the requested operation has failed because enrollment is not allowed for the subject.
     */
    public static final int RESULT_ENROLLMENT_NOT_ALLOWED_FOR_SUBJECT = 1012;

    /**
     * The result code to indicate that the requested operation has failed because it was unable to create a template from the captured image.
     */
    public static final int RESULT_TEMPLATE_CREATION_FAILED         = 1013;

    /**
     * The FaceSDK-specified ICAO warning filter to exclude ICAO Warning of background uniformity.
     */
     public static final HashSet icaoWarningFilter = new HashSet(Collections.singletonList("BACKGROUND_UNIFORMITY"));

    /**
     * The application database.
     * See also {@link DbHelper}.
     */
    public static SQLiteDatabase database = null;

    /**
     * The terminal ID passed to {@code init}.
     */
    public static String terminalId = null;

    /**
     * The instruction language currently set.
     */
    public static String instructionLanguage = "en";

    /**
     * it contains the last captured image.
     */
    public static String lastCapturedImage = null;
    /**
     * a field to set and get the image returned format.
     * it can be: <code>jpeg</code> or <code>png</code>
     */
    public final static String FIELD_STR_RETURN_IMAGE_FORMAT = "returnImageFormat";
    /**
     * image quality returned.
     */
    public final static String FIELD_INT_RETURN_IMAGE_QUALITY = "returnImageQuality";
    /**
     * <code>jpeg</code>
     */
    public final static String RETURN_IMAGE_FORMAT_JPEG = "jpeg";
    /**
     * <code>png</code>
     */
    public final static String RETURN_IMAGE_FORMAT_PNG = "png";

    /**
     * A field to set and get the preferred camera which will be activated
     * when the activity is running.
     * The value should be {@link #PREFERRED_CAMERA_FRONT}
     * or {@link #PREFERRED_CAMERA_REAR}.
     */
    public final static String FIELD_STR_PREFERRED_CAMERA = "preferredCamera";

    /**
     * subject id to be processed
     */
    public final static String FIELD_STR_SUBJECT_ID = "subjectId";

    public static final String FIELD_STR_REFERENCE_NO = "referenceNo";

    public static final String NFV_TEMPLATE_VERSION = "13";

    /**
     * The value to indicate that the device must use the front side camera.
     * It should be used in the {@link #FIELD_STR_PREFERRED_CAMERA} field.
     */
    public final static String PREFERRED_CAMERA_FRONT = "Front";

    /**
     * The value to indicate that the device must use the rear side camera.
     * It should be used in the {@link #FIELD_STR_PREFERRED_CAMERA} field.
     */
    public final static String PREFERRED_CAMERA_REAR = "Rear";

    /**
     * Using English as the language choice to be displayed.
     * See also {@link #setInstructionLanguage(String)}.
     */
    public static final String INSTRUCTION_LANGUAGE_EN = "en";

    /**
     * Using Indonesian as the language choice to be displayed.
     * See also {@link #setInstructionLanguage(String)}.
     */
    public static final String INSTRUCTION_LANGUAGE_ID = "id";

    /**
     * the selected video format.
     */
    public static String videoFormat = "";

    /**
     * Returns the instruction to show to user.<br/>
     * The instruction is looked up in the application database under the key
     * string.[language].[key]; if none is stored, the key itself is returned. <br>
     * For example: to get the key for 'Keep Still', use
     * <code>string.en.liveness.keep.still</code>
     * @param key the instruction key
     * @return the instruction text
     */
    public static String getInstruction(String key) {
        // The lookup runs on every call against the static database, so init must have completed
        // first.
        String i = ParamStore.getParam(database,"string."+instructionLanguage+"."+key);
        if(i!=null){
            return i;
        }else{
            return key;
        }
    }

    /**
     * Initializes the library with the service connection info.
     * @param ctx the context of main {@link Activity}.
     * @param httpServer the HTTP server URL.
     * @param terminalId the terminal ID.
     * It is used to identify the physical device.<br/>
     */
    public static void init(final Context ctx, final String httpServer, final String terminalId) {
        init(ctx,httpServer,null,null,terminalId);
    }

    /**
     * Initializes the library with the service connection info.
     * @param ctx the context of main {@link Activity}.
     * @param httpServer the HTTP server URL.
     * @param authorizationToken (optional) the authorization header value
     * @param terminalId the terminal ID.
     * It is used to identify the physical device.<br/>
     */
    public static void init(final Context ctx, final String httpServer, final String authorizationToken, final String terminalId) {
        init(ctx,httpServer,null,authorizationToken,terminalId);
    }

    /**
     * Initializes the library with the service connection info.
     * @param ctx the context of main {@link Activity}.
     * @param httpServer the HTTP server URL.
     * @param authorizationHeaderKey the custom authorization header key.
     * @param authorizationHeaderValue the authorization header value.
     * @param terminalId the terminal ID.
     * It is used to identify the physical device.<br/>
     */
    public static void init(final Context ctx, final String httpServer, final String authorizationHeaderKey, final String authorizationHeaderValue, final String terminalId){
        // The terminal id is stored even when initialisation stops at the device id check below.
        XBIOMobile.terminalId = terminalId;
        // Without a device id the method returns early. The database, the face client and the host
        // delegate then stay uninitialised, so later calls to getInstruction run against a null
        // database.
        String deviceId = ParamStore.getDeviceId(ctx.getApplicationContext());
        if(deviceId!=null && deviceId.length()!=0){
            Log.i(TAG, "Instance id : " + deviceId);
        }else{
            Log.e(TAG, "Unable to initialize XBIOMobile instance");
            return;
        }
        database = DbHelper.getOrCreate(ctx.getApplicationContext()).getWritableDatabase();
        // Enable or disable logging
        NFaceVerificationClient.setEnableLogging(false);
        NFaceVerificationClient.setContext(ctx.getApplicationContext());
        Log.d(TAG,"initialize NFV instance");
        // This first call is only there to log a failure to create the client. The call that
        // follows is not guarded, so the same failure would propagate out of init.
        try {
            FaceClientHolder.getClient();
        } catch (Exception e) {
            Log.d(TAG,"error initializing NFV",e);
        }
        NFaceVerificationClient cli = FaceClientHolder.getClient();
        // liveness
        cli.setLivenessMode(NLivenessMode.PASSIVE);
        // Set liveness mode to passive
        cli.setLivenessMode(NLivenessMode.PASSIVE);
        // Set liveness actions sequence
        cli.setLivenessCustomActionSequence(" ");
        
        // Minimum score of 'liveness' to pass (0-100)
        cli.setLivenessThreshold((byte) 50);
        // Minimum score of 'quality' to pass (0-100)
        cli.setQualityThreshold((byte) 50);

        //Minimum score to pass the specific type of ICAO warning (from 0 to 100)
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.SATURATION, (byte) 50);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.SHARPNESS, (byte) 50);
        // A threshold of 0 for background uniformity goes with icaoWarningFilter, which also drops
        // this warning.
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.BACKGROUND_UNIFORMITY, (byte) 0);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.GRAYSCALE_DENSITY, (byte) 50);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.LOOKING_AWAY, (byte) 50);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.RED_EYE, (byte) 50);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.FACE_DARKNESS, (byte) 50);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.UNNATURAL_SKIN_TONE, (byte) 30);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.WASHED_OUT, (byte) 50);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.PIXELATION, (byte) 50);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.SKIN_REFLECTION, (byte) 50);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.GLASSES_REFLECTION, (byte) 50);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.EXPRESSION, (byte) 54);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.DARK_GLASSES, (byte) 27);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.BLINK, (byte) 10);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.MOUTH_OPEN, (byte) 25);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.HEAVY_FRAME, (byte) 47);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.OCCLUSION, (byte) 7);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.RESOLUTION, (byte) 80);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.MOTION_BLUR, (byte) 10);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.COMPRESSION_ARTIFACTS, (byte) 10);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.OVEREXPOSURE, (byte) 10);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.UNDEREXPOSURE, (byte) 10);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.GLASSES, (byte) 55);
        cli.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.HAT, (byte) 21);

        // Score that decides if matching should be confirmed or not
        cli.setMatchingThreshold(48);
        // Maximum time to wait for first liveness check in blink mode
        cli.setLivenessBlinkTimeout(2000);
        // Set to true if you need strict ICAO compliance criteria
        cli.setCheckIcaoCompliance(false);
        // Set to true if you need to manually extract template
        cli.setUseManualExtraction(false);
        // Sensitivity threshold to refuse pictures with much test spoofing artifacts
        cli.setPassiveLivenessSensitivityThreshold((byte)30);
        cli.setPassiveLivenessQualityThreshold((byte)40);
        cli.setEnrollToMMAbis(false);
        
        // Each entry of icaoWarningFilter must match an NIcaoWarnings constant name exactly.
        // Otherwise valueOf throws IllegalArgumentException and init stops at this point.
        EnumSet<NIcaoWarnings> filter = EnumSet.noneOf(NIcaoWarnings.class);

        for (Object icaoFilter : icaoWarningFilter) {
            filter.add(NIcaoWarnings.valueOf(icaoFilter.toString()));
        }
        // filter out the ICAO warnings listed in icaoWarningFilter
        cli.setIcaoWarningFilter(filter);
        // select front camera
        for (String cam : cli.getAvailableCameraNames()) {
            if(cam.contains("Front")){
                cli.setCurrentCamera(cam);
            }
        }
        // The format must be chosen before it is described. The return value is ignored, so
        // videoFormat reports whatever format is current, whether or not a match was found.
        selectVideoFormat(cli);
        videoFormat = describeVideoFormat(cli.getCurrentVideoFormat());

        /* Begin instruction strings */
        ParamStore.putParam(database,"string.en.liveness.turn.to.target", "Turn To Target");
        ParamStore.putParam(database,"string.en.liveness.turn.up", "Turn Up");
        ParamStore.putParam(database,"string.en.liveness.turn.down", "Turn Down");
        ParamStore.putParam(database,"string.en.liveness.turn.left", "Turn Left");
        ParamStore.putParam(database,"string.en.liveness.turn.right", "Turn Right");
        ParamStore.putParam(database,"string.en.liveness.turn.to.center", "Turn to Center");
        ParamStore.putParam(database,"string.en.liveness.keep.rotating", "Keep Rotating");
        // The score variants keep a %d placeholder, so callers have to format them with an
        // integer.
        ParamStore.putParam(database,"string.en.liveness.keep.rotating.with.score", "Keep Rotating (score: %d)");
        ParamStore.putParam(database,"string.en.liveness.keep.still", "Keep Still");
        ParamStore.putParam(database,"string.en.liveness.keep.still.with.score", "Keep Still (score: %d)");
        ParamStore.putParam(database,"string.en.liveness.blink", "Blink");
        ParamStore.putParam(database,"string.en.liveness.move.closer", "Move Closer");
        ParamStore.putParam(database,"string.en.liveness.move.back", "Move Back");

        ParamStore.putParam(database,"string.en.icao.face.not.detected", "Face Not Detected");
        ParamStore.putParam(database,"string.en.icao.expression", "Expression");
        ParamStore.putParam(database,"string.en.icao.dark.glasses", "Dark Glasses Detected");
        ParamStore.putParam(database,"string.en.icao.blink", "Blink");
        ParamStore.putParam(database,"string.en.icao.mouth.open", "Mouth Open");
        ParamStore.putParam(database,"string.en.icao.looking.away", "Looking Away");
        ParamStore.putParam(database,"string.en.icao.red.eye", "Red Eye");
        ParamStore.putParam(database,"string.en.icao.face.darkness", "Face Darkness");
        ParamStore.putParam(database,"string.en.icao.unnatural.skin.tone", "Unnatural Skin Tone");
        ParamStore.putParam(database,"string.en.icao.washed.out", "Colors Washed Out");
        ParamStore.putParam(database,"string.en.icao.pixelation", "Pixelation");
        ParamStore.putParam(database,"string.en.icao.skin.reflection", "Skin Reflection");
        ParamStore.putParam(database,"string.en.icao.glasses.reflection", "Glasses Reflection");
        ParamStore.putParam(database,"string.en.icao.heavy.frame", "Heavy Frame");
        ParamStore.putParam(database,"string.en.icao.roll.left", "Roll Left");
        ParamStore.putParam(database,"string.en.icao.roll.right", "Roll Right");
        ParamStore.putParam(database,"string.en.icao.yaw.left", "Yaw Left");
        ParamStore.putParam(database,"string.en.icao.yaw.right", "Yaw Right");
        ParamStore.putParam(database,"string.en.icao.pitch.up", "Pitch Up");
        ParamStore.putParam(database,"string.en.icao.pitch.down", "Pitch Down");
        ParamStore.putParam(database,"string.en.icao.too.near", "Too Near");
        ParamStore.putParam(database,"string.en.icao.too.far", "Too Far");
        ParamStore.putParam(database,"string.en.icao.too.north", "Too North");
        ParamStore.putParam(database,"string.en.icao.too.south", "Too South");
        ParamStore.putParam(database,"string.en.icao.too.west", "Too West");
        ParamStore.putParam(database,"string.en.icao.too.east", "Too East");
        ParamStore.putParam(database,"string.en.icao.sharpness", "Sharpness");
        ParamStore.putParam(database,"string.en.icao.grayscale.density", "Grayscale Density");
        ParamStore.putParam(database,"string.en.icao.saturation", "Saturation");
        ParamStore.putParam(database,"string.en.icao.background.uniformity", "Background Uniformity");
        ParamStore.putParam(database,"string.en.icao.occlusion", "Occlusion");
        ParamStore.putParam(database,"string.en.icao.resolution", "Resolution Too Low");
        ParamStore.putParam(database,"string.en.icao.motion.blur", "Motion Blur");
        ParamStore.putParam(database,"string.en.icao.compression.artifacts", "Compression Artifacts");
        ParamStore.putParam(database,"string.en.icao.overexposure", "Overexposure");
        ParamStore.putParam(database,"string.en.icao.underexposure", "Underexposure");
        ParamStore.putParam(database,"string.en.icao.glasses", "Glasses");
        ParamStore.putParam(database,"string.en.icao.hat", "Remove Head Cover");

        ParamStore.putParam(database,"string.id.liveness.turn.to.target", "Putar Dagu ke Arah Target");
        ParamStore.putParam(database,"string.id.liveness.turn.up", "Naikkan Dagu");
        ParamStore.putParam(database,"string.id.liveness.turn.down", "Turunkan Dagu");
        ParamStore.putParam(database,"string.id.liveness.turn.left", "Putar Dagu ke Kiri");
        ParamStore.putParam(database,"string.id.liveness.turn.right", "Putar Dagu ke Kanan");
        ParamStore.putParam(database,"string.id.liveness.turn.to.center", "Arahkan Wajah ke Tengah");
        ParamStore.putParam(database,"string.id.liveness.keep.rotating", "Teruskan Berputar");
        ParamStore.putParam(database,"string.id.liveness.keep.rotating.with.score", "Teruskan Berputar (score: %d)");
        ParamStore.putParam(database,"string.id.liveness.keep.still", "Tahan Posisi Wajah");
        ParamStore.putParam(database,"string.id.liveness.keep.still.with.score", "Tahan Posisi Wajah (score: %d)");
        ParamStore.putParam(database,"string.id.liveness.blink", "Kedipkan Mata");
        ParamStore.putParam(database,"string.id.liveness.move.closer", "Dekatkan Wajah");
        ParamStore.putParam(database,"string.id.liveness.move.back", "Jauhkan Wajah");

        ParamStore.putParam(database,"string.id.icao.face.not.detected", "Wajah Tidak Terdeteksi");
        ParamStore.putParam(database,"string.id.icao.expression", "Ekspresi Tidak Natural");
        ParamStore.putParam(database,"string.id.icao.dark.glasses", "Lepas Kacamata Hitam");
        ParamStore.putParam(database,"string.id.icao.blink", "Buka Mata");
        ParamStore.putParam(database,"string.id.icao.mouth.open", "Mulut Terbuka");
        ParamStore.putParam(database,"string.id.icao.looking.away", "Lihat ke Kamera");
        ParamStore.putParam(database,"string.id.icao.red.eye", "Ada Pantulan Merah di Mata");
        ParamStore.putParam(database,"string.id.icao.face.darkness", "Pencahayaan Kurang");
        ParamStore.putParam(database,"string.id.icao.unnatural.skin.tone", "Warna Kulit Tidak Natural");
        ParamStore.putParam(database,"string.id.icao.washed.out", "Warna Kurang Tegas");
        ParamStore.putParam(database,"string.id.icao.pixelation", "Resolusi Kurang Memadai");
        ParamStore.putParam(database,"string.id.icao.skin.reflection", "Ada Pantulan Cahaya Kulit");
        ParamStore.putParam(database,"string.id.icao.glasses.reflection", "Ada Pantulan Cahaya Kacamata");
        ParamStore.putParam(database,"string.id.icao.heavy.frame", "Frame Tebal");
        ParamStore.putParam(database,"string.id.icao.roll.left", "Miringkan ke Kiri");
        ParamStore.putParam(database,"string.id.icao.roll.right", "Miringkan ke Kanan");
        ParamStore.putParam(database,"string.id.icao.yaw.left", "Toleh ke Kiri");
        ParamStore.putParam(database,"string.id.icao.yaw.right", "Toleh ke Kanan");
        // In the Indonesian texts, pitch up maps to lowering the chin and pitch down to raising
        // it. This is the reverse of the liveness turn.up and turn.down texts.
        ParamStore.putParam(database,"string.id.icao.pitch.up", "Turunkan Dagu");
        ParamStore.putParam(database,"string.id.icao.pitch.down", "Naikkan Dagu");
        ParamStore.putParam(database,"string.id.icao.too.near", "Terlalu Dekat");
        ParamStore.putParam(database,"string.id.icao.too.far", "Terlalu Jauh");
        ParamStore.putParam(database,"string.id.icao.too.north", "Terlalu Atas");
        ParamStore.putParam(database,"string.id.icao.too.south", "Terlalu Rendah");
        ParamStore.putParam(database,"string.id.icao.too.west", "Terlalu ke Kiri");
        ParamStore.putParam(database,"string.id.icao.too.east", "Terlalu ke Kanan");
        ParamStore.putParam(database,"string.id.icao.sharpness", "Buram");
        ParamStore.putParam(database,"string.id.icao.grayscale.density", "Kepadatan Grayscale Kurang");
        ParamStore.putParam(database,"string.id.icao.saturation", "Saturasi");
        ParamStore.putParam(database,"string.id.icao.background.uniformity", "Gunakan Latar Polos");
        ParamStore.putParam(database,"string.id.icao.occlusion", "Terhalang");
        ParamStore.putParam(database,"string.id.icao.resolution", "Resolusi Rendah");
        ParamStore.putParam(database,"string.id.icao.motion.blur", "Kurangi Gerakan");
        ParamStore.putParam(database,"string.id.icao.compression.artifacts", "Banyak Artefak Kompresi");
        ParamStore.putParam(database,"string.id.icao.overexposure", "Kelebihan Cahaya");
        ParamStore.putParam(database,"string.id.icao.underexposure", "Kurang Cahaya");
        ParamStore.putParam(database,"string.id.icao.glasses", "Lepas Kacamata");
        ParamStore.putParam(database,"string.id.icao.hat", "Terhalang Penutup Kepala");

        ParamStore.putParam(database,"string.en.initializing.nl.please.wait", "Initializing\nPlease Wait...");
        ParamStore.putParam(database,"string.id.initializing.nl.please.wait", "Sedang Menginisialisasi\nMohon Menunggu...");
        ParamStore.putParam(database,"string.en.validating.subject.nl.please.wait", "Validating Subject\nPlease Wait...");
        ParamStore.putParam(database,"string.id.validating.subject.nl.please.wait", "Proses Validasi Subjek\nMohon Menunggu...");
        ParamStore.putParam(database,"string.en.synchronizing.configuration.nl.please.wait", "Preparing Capture Configuration\nPlease Wait...");
        ParamStore.putParam(database,"string.id.synchronizing.configuration.nl.please.wait", "Mempersiapkan Konfigurasi Pengambilan Gambar\nMohon Menunggu...");
        ParamStore.putParam(database,"string.en.retrieving.subject.data.nl.please.wait", "Retrieving Subject Data\nPlease Wait...");
        ParamStore.putParam(database,"string.id.retrieving.subject.data.nl.please.wait", "Mengunduh Data Subjek\nMohon Menunggu...");
        /* End instruction strings */

        Log.d(TAG, "starting HostDelegate thread");
        // Only the first init creates the host delegate. Later calls with a different server or
        // header do not replace it, so those values have to change through setAuthorizationToken.
        if (HostDelegate.instance == null) {
            HostDelegate.instance = new HostDelegate(ctx.getApplicationContext(),httpServer,authorizationHeaderKey,authorizationHeaderValue);
        }
    }

    /**
     * Sets the authorization header value.
     * @param authToken the token value.
     */
    public static void setAuthorizationToken(String authToken){
        HostDelegate.authToken = authToken;
    }

    /**
     * Sets custom authorization header's name and value.
     * The name is kept unchanged when the given one is null or empty.
     * @param authHeaderName the header name.
     * @param authToken the token value.
     */
    public static void setAuthorizationToken(String authHeaderName, String authToken){
        if(authHeaderName!=null && authHeaderName.length()>0){
            HostDelegate.authHeaderName = authHeaderName;
        }
        HostDelegate.authToken = authToken;
    }

    /**
     * Sets the last captured image.
     * @param src the last captured image
     */
    public static void setLastCapturedImage(String src){
        XBIOMobile.lastCapturedImage = src;
    }

    /**
     * Returns the last captured image.
     * @return the last captured image
     */
    public static String getLastCapturedImage(){
        return lastCapturedImage;
    }
    /**
     * Builds a text such as "NV21 640x480:20000" from the subtype, the size and the first
     * frame-rate entry. The given format must not be null and must have at least one frame rate.
     */
    public static String describeVideoFormat(NVideoFormat videoFormat){
        return videoFormat.getMediaSubTypeAsString() + " " + videoFormat.getWidth() + "x" + videoFormat.getHeight() + ":" + videoFormat.getFrameRate()[0];
    }
    /**
     * Selects a landscape NV21 format of at least 640x480 and 20 fps,
     * preferring 480 height, 640 width and 20 fps, else the smallest available.
     */
    public static boolean selectVideoFormat(NFaceVerificationClient cli){
        NVideoFormat[] formats = cli.getAvailableVideoFormats();
        // These start values are larger than any real frame size, so the first qualifying height
        // or width always replaces them.
        int referenceFormatHeight = 10000;
        int referenceFormatWidth = 10000;
        // Frame rates are compared in thousandths of a frame per second, so 20000 means 20 fps and
        // this start value of 100000 is above any rate seen in practice.
        int referenceFormatFrameRate = 100000;
        ArrayList<NVideoFormat> qualifyingFormats = new ArrayList<>();
        boolean isReferenceFormat480p = false;
        boolean found = false;
        // Each pass keeps only landscape NV21 formats of at least 640x480 at 20 fps or more.
        // Square and portrait formats are skipped by the two width and height checks.
        for(NVideoFormat format : formats){
            if(!format.getMediaSubTypeAsString().equals("NV21")){
                continue;
            }
            if(format.getWidth()==format.getHeight()){
                continue;
            }
            if(format.getWidth()<=format.getHeight()){
                continue;
            }
            if(format.getHeight()<480){
                continue;
            }
            if(format.getWidth()<640){
                continue;
            }
            // Only the first entry of the frame-rate array is looked at, both here and in every
            // later comparison.
            if(format.getFrameRate()[0]<20000){
                continue;
            }
            qualifyingFormats.add(format);

            if(format.getHeight()==480){
                isReferenceFormat480p = true;
            }
            // This tracks the smallest qualifying height. The bound of 480 always holds here
            // because of the filter above, so it only restates that rule.
            if(format.getHeight()<referenceFormatHeight && format.getHeight()>=480){
                referenceFormatHeight = format.getHeight();
            }
        }
        // An exact 480 height wins over any other. Otherwise the smallest height found is used;
        // for example, with heights 720 and 1080 the choice is 720.
        if(isReferenceFormat480p){
            referenceFormatHeight = 480;
        }
        final int referenceHeight = referenceFormatHeight;
        // When nothing qualifies, the current format is left unchanged and the method returns
        // false.
        if(qualifyingFormats.size()>0){
            boolean isReferenceWidth640 = false;
            ArrayList<NVideoFormat> formatsAtHeight = new ArrayList<>();
            for(NVideoFormat format : qualifyingFormats){
                if(format.getHeight()!=referenceHeight){
                    continue;
                }
                formatsAtHeight.add(format);
                if(format.getWidth()==640){
                    isReferenceWidth640 = true;
                }
                if(format.getWidth()<referenceFormatWidth && format.getWidth()>=640){
                    referenceFormatWidth = format.getWidth();
                }
            }
            // The same rule is applied to width within the chosen height: exactly 640 if it is
            // offered, else the narrowest width of at least 640.
            if(isReferenceWidth640){
                referenceFormatWidth = 640;
            }
            final int referenceWidth = referenceFormatWidth;
            boolean reference20FPSFound = false;

            ArrayList<NVideoFormat> formatsAtSize = new ArrayList<>();
            for(NVideoFormat format : formatsAtHeight){
                if(format.getWidth()!=referenceWidth){
                    continue;
                }
                formatsAtSize.add(format);
                if(format.getFrameRate()[0]==20000){
                    reference20FPSFound = true;
                }
                if(format.getFrameRate()[0]<referenceFormatFrameRate){
                    referenceFormatFrameRate = format.getFrameRate()[0];
                }
            }
            // The same rule is applied to frame rate: exactly 20 fps if it is offered, else the
            // lowest rate. For example, with rates 30000 and 24000 the choice is 24000.
            if(reference20FPSFound){
                referenceFormatFrameRate = 20000;
            }
            // If several formats share the final height, width and rate, each one is set in turn
            // and the last of them stays current.
            for(NVideoFormat format : formatsAtSize){
                if(format.getFrameRate()[0]==referenceFormatFrameRate){
                    cli.setCurrentVideoFormat(format);
                    found = true;
                }
            }
        }
        return found;
    }

    public static String getInstructionLanguage() {
        return instructionLanguage;
    }

    /**
     * Set the language to be displayed.
     * Please use one of {@link #INSTRUCTION_LANGUAGE_EN}, {@link #INSTRUCTION_LANGUAGE_ID}.
     * If an invalid value is set, it will use {@link #INSTRUCTION_LANGUAGE_EN}.
     * @param instructionLanguage the language to be displayed. Please use one of {@link #INSTRUCTION_LANGUAGE_EN}, {@link #INSTRUCTION_LANGUAGE_ID}.
     */
    public static void setInstructionLanguage(String instructionLanguage) {
        // A null language throws NullPointerException here. Matching ignores case, so "ID" is
        // stored as "id", and any other value falls back to English.
        switch (instructionLanguage.toLowerCase()){
            case INSTRUCTION_LANGUAGE_ID:
            case INSTRUCTION_LANGUAGE_EN:
                XBIOMobile.instructionLanguage = instructionLanguage.toLowerCase();
                break;
            default:
                XBIOMobile.instructionLanguage = INSTRUCTION_LANGUAGE_EN;
                break;
        }
    }

    public static String getTerminalId() {
        return terminalId;
    }

    /**
     * Retrieves the library version.
     * @return the library version.
     */
    public static String getVersion(){
        return "2.0.1.202307240912";
    }

    /**
     * Retrieve the video format that used for capture photo.
     * @return the video format.
     */
    public static String getVideoFormat(){
        return videoFormat;
    }
}
