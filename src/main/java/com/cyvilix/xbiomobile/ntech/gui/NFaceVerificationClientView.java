/*
 * Draws face-capture progress on an Android view. Each preview event from the engine's thread sets
 * the shared image, face box, box colour and instruction under the object's lock. postInvalidate
 * then schedules onDraw on the UI thread, which reads the same fields under the same lock. A final
 * operation result takes the same path, with a status text in place of the instruction.
 */
package com.cyvilix.xbiomobile.ntech.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvilix.xbiomobile.XBIOMobile;
import com.pelnenor.face.verification.client.NCapturePreview;
import com.pelnenor.face.verification.client.NCapturePreviewEvent;
import com.pelnenor.face.verification.client.NIcaoWarningsExtended;
import com.pelnenor.face.verification.client.NLivenessAction;
import com.pelnenor.face.verification.client.NOperationResult;
import com.pelnenor.face.verification.client.NStatus;

import eventlog.EventRecorder;
import faceclient.FaceClientHolder;

import java.util.Locale;

/**
 * Shows the latest capture preview: the picture scaled to fit, the face box and the current
 * instruction; after setEventInfo, the final status instead of the instruction.
 */
public class NFaceVerificationClientView extends View {

    public static final int COLOR_FACE_ACCEPTED = Color.GREEN;
    public static final int COLOR_FACE_NOT_YET = Color.YELLOW;
    public static final int COLOR_FAILED = Color.RED;

    public Bitmap image;
    public Rect faceBox;
    public int faceBoxColor = COLOR_FACE_NOT_YET;
    public String instruction = "";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NFaceVerificationClientView(Context context) {
        this(context, null);
    }

    public NFaceVerificationClientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called on the engine's thread for every preview.
     */
    public void setEvent(NCapturePreviewEvent event) {
        NCapturePreview preview = event.getCapturePreview();
        // Green once the preview's quality reaches the client's threshold, equal included, else
        // yellow; with threshold 50, quality 50 is green and 49 is yellow.
        int color = preview.getQuality() >= FaceClientHolder.getClient().getQualityThreshold() ? COLOR_FACE_ACCEPTED : COLOR_FACE_NOT_YET;
        show(preview, color, describeInstruction(preview));
    }

    /**
     * Called once with the final result of the operation.
     */
    public void setEventInfo(NOperationResult result) {
        // Only SUCCESS is green; every other status paints the box red.
        int color = result.getStatus() == NStatus.SUCCESS ? COLOR_FACE_ACCEPTED : COLOR_FAILED;
        // The result goes to show as a preview, so its image and bounding box replace the current
        // ones in the same way.
        show(result, color, EventRecorder.describeStatus(result.getStatus()));
    }

    private synchronized void show(NCapturePreview preview, int color, String text) {
        // A preview without an image keeps the last picture on screen, while the box, colour and
        // text are still replaced.
        if (preview.getImage() != null) {
            image = preview.getImage();
        }
        faceBox = preview.getBoundingRectangle();
        faceBoxColor = color;
        instruction = text;
        postInvalidate();
    }

    /**
     * The current liveness action, else the first extended ICAO warning, as an instruction text in
     * the chosen language.
     */
    public static String describeInstruction(NCapturePreview preview) {
        // Only the first liveness action counts, since the loop returns on its first element; the
        // warnings are read only when the list is empty.
        for (NLivenessAction action : preview.getLivenessAction()) {
            String key;
            switch (action) {
                case ROTATE_YAW:
                    key = "liveness.turn.to.target";
                    break;
                case KEEP_ROTATING_YAW:
                    key = "liveness.keep.rotating";
                    break;
                default:
                    // Other actions map by name, so KEEP_STILL gives liveness.keep.still.
                    key = "liveness." + action.name().toLowerCase(Locale.US).replace('_', '.');
                    break;
            }
            // The score is shown only for holding still or rotating, and only when positive; the
            // cast truncates, so 72.9 shows as 72.
            boolean withScore = (action == NLivenessAction.KEEP_STILL || action == NLivenessAction.KEEP_ROTATING_YAW) && preview.getLivenessScore() > 0;
            if (withScore) {
                return String.format(Locale.US, XBIOMobile.getInstruction(key + ".with.score"), (int) preview.getLivenessScore());
            }
            return XBIOMobile.getInstruction(key);
        }
        // Only the first extended ICAO warning is used; with no action and no warning the text is
        // empty, and onDraw then draws no band.
        for (NIcaoWarningsExtended warning : preview.getIcaoWarningsExtended()) {
            return XBIOMobile.getInstruction("icao." + warning.name().toLowerCase(Locale.US).replace('_', '.'));
        }
        return "";
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null) {
            // Fits the whole image with its aspect ratio kept and centres it: a 480x640 image in a
            // 960x1000 view gets scale min(2, 1.5625) = 1.5625, so it is 750x1000 at left 105, top
            // 0.
            float scale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
            float left = (getWidth() - image.getWidth() * scale) / 2;
            float top = (getHeight() - image.getHeight() * scale) / 2;
            canvas.drawBitmap(image, null, new RectF(left, top, left + image.getWidth() * scale, top + image.getHeight() * scale), null);
            if (faceBox != null && !faceBox.isEmpty()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
                paint.setColor(faceBoxColor);
                // The box is in image pixels, so it gets the image's scale and offsets; a missing
                // or empty box is skipped.
                canvas.drawRect(left + faceBox.left * scale, top + faceBox.top * scale, left + faceBox.right * scale, top + faceBox.bottom * scale, paint);
            }
        }
        if (instruction != null && instruction.length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            // The band runs from 1.5 line heights above the three-quarter mark to half a line
            // below it, and the baseline sits one descent above the mark.
            paint.setTextSize(22 * getResources().getDisplayMetrics().scaledDensity);
            float lineHeight = paint.getFontSpacing();
            float bottom = getHeight() * 0.75f;
            paint.setColor(0xB3000000);
            canvas.drawRect(0, bottom - lineHeight * 1.5f, getWidth(), bottom + lineHeight * 0.5f, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(instruction, getWidth() / 2f, bottom - paint.descent(), paint);
        }
    }
}
