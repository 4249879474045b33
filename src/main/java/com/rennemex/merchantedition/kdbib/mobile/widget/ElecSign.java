/*
 * Collects a signature as one Path built from touch events, drawn over a watermark text centred on
 * the pad, and exports it as a bitmap. setWaterMarkText and onSizeChanged both recompute
 * markBounds, the box the text fills, and onTouchEvent sets viaWaterMask when a recorded touch
 * point falls inside that box. signed turns true on the first move or lift. clearCanvas empties
 * the path and both flags but leaves strokeCount, which only ACTION_DOWN and setStrokeCount
 * change. onDraw and getViewBitmap draw the same watermark and path, so the export matches the
 * screen apart from its white background and optional watermark.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pad on which the cardholder signs the slip. A watermark (a code of the trade) is printed
 * across its middle; a signature counts only when a stroke crosses it (isViaWaterMask), so that a
 * picture of another slip cannot stand for it. Each finger down starts a stroke (getStrokeCount).
 */
public class ElecSign extends View {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private String waterMarkText;
    /**
     * Stays empty while there is no text or no width, and an empty RectF contains no point, so no
     * stroke can cross a missing watermark.
     */
    private final RectF markBounds = new RectF();
    private boolean signed;
    private boolean viaWaterMask;
    private int strokeCount;
    /**
     * The previous touch point, used as the control point of the next curve segment.
     */
    private float lastX, lastY;

    public ElecSign(Context context) {
        this(context, null);
    }

    public ElecSign(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // The width is in pixels, so the same number gives a thinner line on a denser screen.
        strokePaint.setStrokeWidth(6);
        markPaint.setColor(Color.GRAY);
        markPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setWaterMarkText(String text) {
        waterMarkText = text;
        updateMarkBounds();
        invalidate();
    }

    public boolean isSigned() {
        return signed;
    }

    /**
     * True when a stroke crossed the watermark, or when there is no watermark.
     */
    public boolean isViaWaterMask() {
        return TextUtils.isEmpty(waterMarkText) || viaWaterMask;
    }

    public int getStrokeCount() {
        return strokeCount;
    }

    public void setStrokeCount(int strokeCount) {
        this.strokeCount = strokeCount;
    }

    /**
     * Wipes the signature (the stroke count is the caller's to reset).
     */
    public void clearCanvas() {
        path.reset();
        signed = false;
        viaWaterMask = false;
        invalidate();
    }

    /**
     * The signature on white, with the watermark when viaWatermark is set.
     */
    public Bitmap getViewBitmap(boolean viaWatermark) {
        // createBitmap rejects a zero width or height, so a pad that has not been laid out still
        // yields a 1 x 1 white bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (viaWatermark) {
            drawWaterMark(canvas);
        }
        // The path is drawn after the watermark so the strokes lie on top of the text.
        canvas.drawPath(path, strokePaint);
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMarkBounds();
    }

    private void updateMarkBounds() {
        // Before layout the width is 0; onSizeChanged runs this again once the size is known.
        if (TextUtils.isEmpty(waterMarkText) || getWidth() == 0) {
            markBounds.setEmpty();
            return;
        }
        // The text height follows the pad: a pad 300 px tall gives 50 px text, and on a 600 x 300
        // pad the box is centred on (300, 150).
        markPaint.setTextSize(getHeight() / 6f);
        Rect r = new Rect();
        markPaint.getTextBounds(waterMarkText, 0, waterMarkText.length(), r);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        markBounds.set(cx - r.width() / 2f, cy - r.height() / 2f, cx + r.width() / 2f, cy + r.height() / 2f);
    }

    private void drawWaterMark(Canvas canvas) {
        if (!TextUtils.isEmpty(waterMarkText)) {
            // Align.CENTER centres the text on the box's middle, and the baseline sits on the
            // box's bottom edge.
            canvas.drawText(waterMarkText, markBounds.centerX(), markBounds.bottom, markPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWaterMark(canvas);
        canvas.drawPath(path, strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every finger down counts a stroke, and a plain tap also sets signed, because
                // ACTION_UP sets it too.
                strokeCount++;
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Curves to the midpoint of the last and current points with the last point as
                // control, which smooths the line: from (10, 10) to (20, 30) the segment ends at
                // (15, 20).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                signed = true;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                signed = true;
                break;
            default:
                // Other actions are consumed without touching the path, lastX/lastY or the
                // watermark check.
                return true;
        }
        // Only sampled points are tested, so a segment that crosses the box between two samples
        // does not set the flag.
        if (markBounds.contains(x, y)) {
            viaWaterMask = true;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
