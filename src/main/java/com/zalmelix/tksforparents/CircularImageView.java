/*
 * Draws its picture clipped to the largest circle centred in the view, then strokes a border ring
 * on top that stays inside that circle.
 */
package com.zalmelix.tksforparents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A picture cut to a circle, with a border in the colour setBorderColor gives.
 */
public class CircularImageView extends AppCompatImageView {
    protected final Paint pBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Path pCircle = new Path();

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pBorder.setStyle(Paint.Style.STROKE);
        // 4 density-independent pixels, converted to pixels: at density 2 the stroke is 8px wide.
        pBorder.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        pBorder.setColor(Color.parseColor("#bbbbbb"));
    }

    public void setBorderColor(int iColor) {
        pBorder.setColor(iColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side, so a 200 by 100 view gives 50.
        float fRadius = Math.min(getWidth(), getHeight()) / 2f;
        pCircle.reset();
        pCircle.addCircle(getWidth() / 2f, getHeight() / 2f, fRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(pCircle);
        super.onDraw(canvas);
        canvas.restore();
        // Drawn after restore so the clip does not cut the ring, and inset by half the stroke so
        // it lies fully inside the circle: radius 50 with an 8px stroke draws at 46.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, fRadius - pBorder.getStrokeWidth() / 2, pBorder);
    }
}
