package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Stands in for CropImageView of SimpleCropView (com.isseiaoki.simplecropview, which no registry
 * serves): an image view that, while cropping is on, shows a frame over the image (the whole
 * image at first) that a drag moves, or resizes by a corner, and cuts that part of the bitmap out.
 */
public class CropImageView extends ImageView {

    /**
     * Only these two modes exist here, while SimpleCropView's CropMode also offers fixed ratios
     * such as SQUARE.
     */
    public enum CropMode { RATIO_FREE, CUSTOM }

    private static final int NONE = 0, MOVE = 1, TOP_LEFT = 2, TOP_RIGHT = 3, BOTTOM_LEFT = 4, BOTTOM_RIGHT = 5;
    private RectF frame;
    private final Paint overlayPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    private boolean cropEnabled = true;
    private CropMode cropMode = CropMode.RATIO_FREE;
    private int ratioX = 1, ratioY = 1;
    private int handle = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frame = new RectF();
        touchRadius = 24 * getResources().getDisplayMetrics().density;
        overlayPaint.setColor(Color.argb(160, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
        resetFrame();
    }

    public boolean getCropEnabled() {
        return cropEnabled;
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
    }

    /** Keeps the frame at x:y (CropMode.CUSTOM). */
    public void setCustomRatio(int x, int y) {
        ratioX = x;
        ratioY = y;
        setCropMode(CropMode.CUSTOM);
    }

    /** The part of the bitmap under the frame, or the whole bitmap before the view is laid out. */
    public Bitmap getCroppedBitmap() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        if (frame.isEmpty()) {
            return source;
        }
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        RectF r = new RectF(frame);
        r.offset(-getPaddingLeft(), -getPaddingTop());
        inverse.mapRect(r);
        float scale = source.getWidth() / (float) drawable.getIntrinsicWidth();
        int left = Math.max(0, Math.round(r.left * scale));
        int top = Math.max(0, Math.round(r.top * scale));
        int width = Math.min(source.getWidth() - left, Math.round(r.width() * scale));
        int height = Math.min(source.getHeight() - top, Math.round(r.height() * scale));
        return Bitmap.createBitmap(source, left, top, Math.max(1, width), Math.max(1, height));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetFrame();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            resetFrame();
        }
    }

    private RectF imageRect() {
        Drawable drawable = getDrawable();
        RectF r = new RectF();
        if (drawable != null) {
            r.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getImageMatrix().mapRect(r);
            r.offset(getPaddingLeft(), getPaddingTop());
        }
        return r;
    }

    private void resetFrame() {
        // Called from the super constructor too, before the frame exists.
        if (frame == null) {
            return;
        }
        RectF image = imageRect();
        frame.set(image);
        if (cropMode == CropMode.CUSTOM && !image.isEmpty()) {
            float width = Math.min(image.width(), image.height() * ratioX / ratioY);
            float height = width * ratioY / ratioX;
            frame.set(image.centerX() - width / 2, image.centerY() - height / 2, image.centerX() + width / 2, image.centerY() + height / 2);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropEnabled || frame.isEmpty()) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handle = handleAt(x, y);
                if (handle != NONE) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drag(x - lastX, y - lastY);
                break;
            default:
                handle = NONE;
                break;
        }
        lastX = x;
        lastY = y;
        return handle != NONE;
    }

    private int handleAt(float x, float y) {
        boolean left = Math.abs(x - frame.left) < touchRadius, right = Math.abs(x - frame.right) < touchRadius;
        boolean top = Math.abs(y - frame.top) < touchRadius, bottom = Math.abs(y - frame.bottom) < touchRadius;
        if (top && left) return TOP_LEFT;
        if (top && right) return TOP_RIGHT;
        if (bottom && left) return BOTTOM_LEFT;
        if (bottom && right) return BOTTOM_RIGHT;
        return frame.contains(x, y) ? MOVE : NONE;
    }

    private void drag(float dx, float dy) {
        RectF image = imageRect();
        if (handle == MOVE) {
            dx = Math.max(image.left - frame.left, Math.min(image.right - frame.right, dx));
            dy = Math.max(image.top - frame.top, Math.min(image.bottom - frame.bottom, dy));
            frame.offset(dx, dy);
        } else if (handle != NONE) {
            RectF r = new RectF(frame);
            if (handle == TOP_LEFT || handle == BOTTOM_LEFT) r.left += dx; else r.right += dx;
            boolean top = handle == TOP_LEFT || handle == TOP_RIGHT;
            if (top) r.top += dy; else r.bottom += dy;
            if (cropMode == CropMode.CUSTOM) {
                float height = r.width() * ratioY / ratioX;
                if (top) r.top = r.bottom - height; else r.bottom = r.top + height;
            }
            if (r.width() >= touchRadius && r.height() >= touchRadius && image.contains(r)) {
                frame.set(r);
            }
        }
        invalidate();
    }

    /**
     * Draws only the dimmed surround and the frame's outline, where SimpleCropView also draws
     * corner handles and guide lines.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cropEnabled || frame.isEmpty()) {
            return;
        }
        RectF image = imageRect();
        canvas.drawRect(image.left, image.top, image.right, frame.top, overlayPaint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, overlayPaint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, overlayPaint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, overlayPaint);
        canvas.drawRect(frame, framePaint);
    }
}
