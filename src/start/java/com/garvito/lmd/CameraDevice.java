package com.garvito.lmd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import com.pelnenor.face.verification.client.NFaceVerificationCameraOld;

import faceclient.FaceClientHolder;

import org.robolectric.shadows.ShadowCamera;

import java.util.Random;

/**
 * Plays the device under Robolectric: one front camera, mounted at 270 degrees in a portrait phone,
 * that sees an upright picture and delivers it as NV21 frames with a little noise from frame to
 * frame, as a live camera does.
 */
public final class CameraDevice {

    public static final int SENSOR_WIDTH = 640;
    public static final int SENSOR_HEIGHT = 480;
    /** The flip type that turns this camera's frames upright (rotate 270, mirror X). */
    public static final int ORIENTATION_FLIP_TYPE = 7;

    /**
     * A fixed seed makes the frame noise repeat from run to run.
     */
    private final Random noise = new Random(7);
    private int[] picture;

    public static void install(Application application) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // At 270 degrees the sensor's 640x480 landscape frames become a 480x640 portrait picture
        // once turned upright.
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        // Granted up front so the capture screens never stop at a permission request.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
    }

    /** What the camera sees from now on: an upright picture, scaled to the portrait view. */
    public synchronized void show(Bitmap upright) {
        // Width and height are swapped on purpose: the upright picture is 480 wide and 640 high.
        Bitmap scaled = Bitmap.createScaledBitmap(upright, SENSOR_HEIGHT, SENSOR_WIDTH, true);
        int[] pixels = new int[SENSOR_HEIGHT * SENSOR_WIDTH];
        scaled.getPixels(pixels, 0, SENSOR_HEIGHT, 0, 0, SENSOR_HEIGHT, SENSOR_WIDTH);
        picture = pixels;
    }

    public synchronized void show(int[] upright) {
        // Must hold 480*640 pixels in upright row order. The array is kept, not copied, so later
        // writes by the caller reach the next frame.
        picture = upright;
    }

    /** The open camera of the face client, or null while no capture runs. */
    public static Camera openCamera() {
        // There is no camera before the face client and its camera controller exist.
        if (FaceClientHolder.instance == null || FaceClientHolder.instance.cameraController == null) {
            return null;
        }
        for (Object source : FaceClientHolder.instance.cameraController.cameras) {
            NFaceVerificationCameraOld camera = (NFaceVerificationCameraOld) source;
            // Only a running camera with an open Camera counts; stopped ones are skipped.
            if (camera.running && camera.camera != null) {
                return camera.camera;
            }
        }
        return null;
    }

    /** Runs what is posted to the main thread and, while a capture runs, delivers one frame. */
    public boolean step() {
        // Main-thread work runs first, so a camera that this work opens gets its frame in the same
        // step.
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = openCamera();
        if (camera == null) {
            return false;
        }
        shadowOf(camera).invokePreviewCallback(frame());
        return true;
    }

    /** Plays the device until the condition holds, or fails after the given time. */
    public void runUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // The time is checked before each step. A condition that already holds returns at
            // once, after one final idle.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("device timed out");
            }
            step();
            // The pause gives the engine's thread time to take the frame, so at most about 50
            // frames reach it each second.
            Thread.sleep(20);
        }
        // Runs whatever the last step posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs an engine call on a worker thread while playing the device, and returns its value. */
    public <T> T whileRunning(java.util.concurrent.Callable<T> operation) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(operation);
        // The engine call blocks until its operation ends, so it runs on its own thread while this
        // thread feeds frames. task.get rethrows its failure wrapped in an ExecutionException.
        new Thread(task).start();
        runUntil(task::isDone, 30000);
        return task.get();
    }

    /** The sensor's NV21 frame of the current picture. */
    public synchronized byte[] frame() {
        int width = SENSOR_WIDTH, height = SENSOR_HEIGHT;
        // NV21 holds 640*480 luma bytes followed by interleaved V,U pairs at half resolution:
        // 460800 bytes in all.
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uprightWidth = height, uprightHeight = width;
        for (int oy = 0; oy < uprightHeight; oy++) {
            for (int ox = 0; ox < uprightWidth; ox++) {
                // inverse of the engine's turn upright for flip type 7: mirror X, then rotate 270
                int x = uprightWidth - 1 - ox;
                // For example, upright (0,0) gives x = 479 and sensor (639, 479). The upright
                // top-left corner comes from the sensor's bottom-right corner.
                int sx = width - 1 - oy, sy = x;
                int c = picture[oy * uprightWidth + ox];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // Fixed-point luma divided by 256; the weights add up to 256. The noise is -6..+6,
                // and the result is clamped to 0..255.
                int luma = (77 * r + 150 * g + 29 * b >> 8) + noise.nextInt(13) - 6;
                nv21[sy * width + sx] = (byte) Math.max(0, Math.min(255, luma));
                // One V,U pair for each 2x2 block, taken at the block's even corner. Each chroma
                // row is width bytes long, and an even sx keeps V on an even index.
                if ((sx & 1) == 0 && (sy & 1) == 0) {
                    int chroma = width * height + (sy / 2) * width + sx;
                    // V comes first in NV21, then U.
                    nv21[chroma] = (byte) Math.max(0, Math.min(255, (128 * r - 107 * g - 21 * b >> 8) + 128));
                    nv21[chroma + 1] = (byte) Math.max(0, Math.min(255, (-43 * r - 85 * g + 128 * b >> 8) + 128));
                }
            }
        }
        return nv21;
    }

    /**
     * A face-like upright picture: a bright, textured face on a dark background; the seed gives
     * the face's texture, the centre and half width its place and size.
     */
    public static int[] face(long seed, int centerX, int centerY, int radius) {
        Random random = new Random(seed);
        // A 16x16 grid of greys from 110 to 249 gives the face its texture.
        int[] blocks = new int[16 * 16];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = 110 + random.nextInt(140);
        }
        int width = SENSOR_HEIGHT, height = SENSOR_WIDTH;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The face is a rectangle 2*radius wide and 2.6*radius high. For face(seed) that
                // is x 120..359 and y about 164..475, on a background grey of 40.
                double dx = (x - centerX) / (double) radius, dy = (y - centerY) / (radius * 1.3);
                int grey = 40;
                if (Math.abs(dx) < 1 && Math.abs(dy) < 1) {
                    int bx = (int) ((dx + 1) * 8), by = (int) ((dy + 1) * 8);
                    // min(15) keeps a block index that rounds to 16 inside the grid.
                    grey = blocks[Math.min(15, by) * 16 + Math.min(15, bx)];
                }
                pixels[y * width + x] = Color.rgb(grey, grey, grey);
            }
        }
        return pixels;
    }

    public static int[] face(long seed) {
        // Centred in the upright picture, with a half width of 120, a quarter of its 480 width.
        return face(seed, SENSOR_HEIGHT / 2, SENSOR_WIDTH / 2, SENSOR_HEIGHT / 4);
    }

    /** A plain grey picture: nothing stands out. */
    public static int[] blank() {
        int[] pixels = new int[SENSOR_HEIGHT * SENSOR_WIDTH];
        // One even grey gives the engine no face to find.
        java.util.Arrays.fill(pixels, Color.rgb(90, 90, 90));
        return pixels;
    }
}
