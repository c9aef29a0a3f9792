/*
 * Bridges JavaScript to the biometric SDK's enrollment and verification screens. JavaScript first
 * calls initXbioMobile, then startEnroll or startVerify. Each of those launches an SDK activity
 * under a request code the caller chooses and stores the caller's promise in mPromises under that
 * code. The module registers itself for activity results in initialize, and onActivityResult
 * resolves the stored promise with the result code and the returned extras, plus the last captured
 * image as base64. getLastCapturedImage reads that same image on demand.
 */
package com.garvito.lmd;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.cyvilix.xbiomobile.XBIOEnroll;
import com.cyvilix.xbiomobile.XBIOMobile;
import com.cyvilix.xbiomobile.XBIOVerify;

import java.util.HashMap;
import java.util.Map;

public class BiometricModule extends ReactContextBaseJavaModule implements ActivityEventListener {

  private static final String TAG = "BiometricM";

  /**
   * Pending promises keyed by the request code passed to startActivityForResult; put replaces any
   * promise already stored under the same code.
   */
  final SparseArray<Promise> mPromises;

  public BiometricModule(ReactApplicationContext context) {
    super(context);
    mPromises = new SparseArray<>();
  }

   @Override
 public Map<String, Object> getConstants() {
   final Map<String, Object> constants = new HashMap<>();
   // Activity's result codes, for JavaScript to compare resultCode with.
   constants.put("OK", Activity.RESULT_OK);
   constants.put("CANCELED", Activity.RESULT_CANCELED);
   return constants;
 }

  @Override
  public void initialize() {
    super.initialize();
    // Without this registration onActivityResult is never called, and promises from startEnroll
    // and startVerify would stay pending; onCatalystInstanceDestroy undoes it.
    getReactApplicationContext().addActivityEventListener(this);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy();
    getReactApplicationContext().removeActivityEventListener(this);
  }

  @Override
  public String getName() {
    return "BiometricModule";
  }

   @ReactMethod
   public void initXbioMobile(String httpServer, String authorizationToken,String terminalId) {

     Log.d(TAG, "initXbioMobile start");


     // Initialize default configurations
     XBIOMobile.init(getReactApplicationContext(), httpServer, authorizationToken, terminalId);
     XBIOMobile.setInstructionLanguage("id");

     Log.d(TAG, "initXbioMobile end");

   }


   @ReactMethod
   public void startEnroll(String authorizationToken, int sdkRequestCode, String subjectIdEnroll, String subjectEnrollReference,Promise promise) {

// The token becomes an Authorization header value with a Bearer prefix, so a token abc is sent as
// Bearer abc.
XBIOMobile.setAuthorizationToken("Authorization","Bearer "+authorizationToken);

     Activity currentActivity = getReactApplicationContext().getCurrentActivity();

     Intent intent = new Intent(currentActivity, XBIOEnroll.class);

       intent.putExtra("subjectId", subjectIdEnroll);
       intent.putExtra("referenceNo",subjectEnrollReference);
             intent.putExtra("preferredCamera", "Front");
      intent.putExtra("returnImageFormat", "jpeg");
      intent.putExtra("returnImageQuality", 80);
             intent.putExtra("preferredCamera", "Front");

            // The SDK result comes back through onActivityResult with this same request code,
            // which is how the promise stored below is found.
            currentActivity.startActivityForResult(intent, sdkRequestCode);


     mPromises.put(sdkRequestCode,promise);

   }

   @ReactMethod
   public void startVerify(String authorizationToken, int sdkRequestCode, String subjectId, String subjectTransactionReference,Promise promise) {

       XBIOMobile.setAuthorizationToken("Authorization","Bearer "+authorizationToken);

     Activity currentActivity = getReactApplicationContext().getCurrentActivity();

     Intent intent = new Intent(currentActivity, XBIOVerify.class);

      intent.putExtra("subjectId", subjectId);
      intent.putExtra("referenceNo",subjectTransactionReference);

     intent.putExtra("preferredCamera", "Front");
     intent.putExtra("returnImageFormat", "jpeg");
     intent.putExtra("returnImageQuality", 80);
            intent.putExtra("preferredCamera", "Front");

           currentActivity.startActivityForResult(intent, sdkRequestCode);

     mPromises.put(sdkRequestCode,promise);

   }


   @Override
   public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

     // Results whose request code has no stored promise are ignored here.
     Promise promise = mPromises.get(requestCode);
     if(promise != null) {
      if (data == null) {
        // An empty intent lets the captured image be attached even when the SDK returned no data.
        data = new Intent();
      }
      data.putExtra("image_base64",XBIOMobile.getLastCapturedImage());
         WritableMap output = new WritableNativeMap();
         output.putInt("resultCode", resultCode);
         // The resolved value has the shape {resultCode, data}, where data holds every extra of
         // the returned intent, including image_base64; JavaScript can compare resultCode with the
         // OK and CANCELED constants.
         output.putMap("data", Arguments.makeNativeMap(data.getExtras()));
       promise.resolve(output);
     }

   }

   @Override
   public void onNewIntent(Intent intent) {
   }

   @ReactMethod
      public void getLastCapturedImage(Promise promise) {
             promise.resolve(XBIOMobile.getLastCapturedImage());
   }

}
