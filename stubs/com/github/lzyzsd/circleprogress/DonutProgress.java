package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stands in for DonutProgress of the circleprogress library (com.github.lzyzsd, which no registry
 * serves): a ring filled clockwise from the top to the progress, with the percentage inside.
 * Takes no custom attributes.
 */
public class DonutProgress extends View {
    private static final int FINISHED_COLOR = Color.rgb(66, 145, 241);
    private static final int UNFINISHED_COLOR = Color.rgb(204, 204, 204);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(FINISHED_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Progress in percent, from 0 to 100. */
    public void setProgress(int progress) {
        // The maximum is fixed at 100 here. The library's DonutProgress has a settable maximum
        // (setMax) and reads its colours and sizes from XML attributes.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        ringPaint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        oval.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        ringPaint.setColor(UNFINISHED_COLOR);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        ringPaint.setColor(FINISHED_COLOR);
        canvas.drawArc(oval, -90, progress * 360f / 100, false, ringPaint);
        textPaint.setTextSize(size / 4);
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", getWidth() / 2f, baseline, textPaint);
    }
}
