/*
 * Lazily creates one shared face verification client on the first getClient call; synchronization
 * stops concurrent first calls from creating two.
 */
package faceclient;

import com.pelnenor.face.verification.client.NFaceVerificationClient;

public final class FaceClientHolder {

    public static NFaceVerificationClient instance;

    public static synchronized NFaceVerificationClient getClient() {
        if (instance == null) {
            instance = new NFaceVerificationClient(1);
        }
        return instance;
    }

}
