/*
 * Draws a single straight line, dotted by default or solid, through the centre of the view along
 * its longer side. Each constructor converts the 1dp stroke width to pixels, sets up the paint and
 * installs a zero-length placeholder path. onSizeChanged rebuilds the path from the real size, and
 * onDraw strokes it. The pixel stroke width also sets the dash and gap lengths, so it must be
 * computed before setLineStyle runs.
 */
package com.torlelor.android.plus.separator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

public class Separator extends View {
    private static final String SOLID = "solid";
    /**
     * Width is given in dp and converted to pixels using the screen density.
     */
    private static final float DP_STROKE_WIDTH = 1;
    private Paint mPaint = new Paint();
    private Path mPath = null;
    private float mStrokeWidth = 0;
    private static final String DOTTED = "dotted";

    private static float getStrokeWidth(DisplayMetrics metrics) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  DP_STROKE_WIDTH, metrics);
    }

    public Separator(Context context) {
        super(context);

        mStrokeWidth = getStrokeWidth(getResources().getDisplayMetrics());

        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        // Runs after mStrokeWidth is set; earlier, the dash intervals would be zero.
        setLineStyle(DOTTED);

        // Zero-length placeholder so onDraw has a path before the first onSizeChanged.
        mPath = new Path();
        mPath.moveTo(0, 0);
        mPath.lineTo(0, 0);
    }

    public Separator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mStrokeWidth = getStrokeWidth(getResources().getDisplayMetrics());

        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        setLineStyle(DOTTED);

        mPath = new Path();
        mPath.moveTo(0, 0);
        mPath.lineTo(0, 0);
    }

    public Separator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mStrokeWidth = getStrokeWidth(getResources().getDisplayMetrics());

        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        setLineStyle(DOTTED);

        mPath = new Path();
        mPath.moveTo(0, 0);
        mPath.lineTo(0, 0);
    }

    public void setLineStyle(final String value) {
        if (SOLID.equals(value)) {
            mPaint.setPathEffect(null);
        } else {
            // Any value other than "solid", including null, gives dashes. At density 2,
            // mStrokeWidth is 2px, which gives a 2px dash followed by a 2px gap.
            mPaint.setPathEffect(new DashPathEffect(new float[] {mStrokeWidth, mStrokeWidth}, 0));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mPath = new Path();
        // A view wider than tall gets a horizontal line; for 300x2 it runs from (0,1) to (300,1).
        // A square or taller view gets a vertical line.
        if (w > h) {
            mPath.moveTo(0, h / 2f);
            mPath.lineTo(w, h / 2f);
        } else {
            mPath.moveTo(w / 2f, 0);
            mPath.lineTo(w / 2f, h);
        }
    }

    /**
     * stroke is an ARGB colour int, not a width.
     */
    public void setStroke(int stroke) {
        mPaint.setColor(stroke);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }
}
