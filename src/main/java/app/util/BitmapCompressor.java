/*
 * Turns a Bitmap into JPEG or PNG bytes in memory, and logs a Rect's geometry for debugging.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class BitmapCompressor {

    public static byte[] compressBitmap(Bitmap bitmap, int format, int quality) {

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            // Any format other than 1 (JPEG) or 2 (PNG) writes nothing, so an empty array is
            // returned.
            switch (format) {
                case 1:
                    // A negative quality falls back to 90, e.g. -1 becomes 90.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality < 0 ? 90 : quality, outStream);
                    break;
                case 2:
                    bitmap.compress(Bitmap.CompressFormat.PNG, quality < 0 ? 90 : quality, outStream);
                    break;
            }
            outStream.close();
        } catch (IOException e) {
            Log.d("ImageProcessor", new StringBuilder("Error accessing file: ").append(e.getMessage()).toString());
        }

        // toByteArray still returns the written bytes after close.
        return outStream.toByteArray();
    }

    public static void logRect(Rect rect) {

        Log.i("BoundingRect", rect.toString() + "\n" + rect.flattenToString());
        Log.i("BoundingRect", "top: " + rect.top + ", left: " + rect.left + ", right: " + rect.right + ", bottom: " + rect.bottom);
        Log.i("BoundingRect", "centerX: " + rect.centerX() + ", centerY:" + rect.centerY());
        Log.i("BoundingRect", "width: " + rect.width() + ", height:" + rect.height());
    }
}
