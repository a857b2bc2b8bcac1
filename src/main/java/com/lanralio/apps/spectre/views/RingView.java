package com.lanralio.apps.spectre.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The progress ring of the day screens: a grey ring with the part reached, a ratio of the goal,
 * drawn over it clockwise from the top.
 */
public class RingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float ratio;

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public float getRatio() {
        return ratio;
    }

    /** Shows the ring filled to ratio, at most once around; timerLength is not used. */
    public void start(int timerLength, float ratio) {
        this.ratio = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(0xFF5A5A5A);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(0xFFE8772E);
        canvas.drawArc(bounds, -90, 360 * Math.min(Math.max(ratio, 0f), 1f), false, paint);
    }
}
