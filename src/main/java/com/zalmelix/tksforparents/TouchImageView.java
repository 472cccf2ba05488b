/*
 * Shows its drawable through an image matrix. fitPicture resets that matrix to centre and fit the
 * picture whenever the drawable or the view size changes. Pinch gestures then scale it around the
 * fingers, with fScale tracking the total zoom relative to the fitted size.
 */
package com.zalmelix.tksforparents;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A picture fitted to the view that pinch-zooms between 1x and 4x around the fingers.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * The one matrix that both fitting and zooming change.
     */
    protected Matrix mMatrix = new Matrix();
    /**
     * Zoom relative to the fitted picture, kept between 1 and 4.
     */
    protected float fScale = 1f;
    protected ScaleGestureDetector sgDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        sgDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped so the total stays within 1 to 4: at 3.5 with a gesture
                // factor of 1.5, the product 5.25 becomes 4, so the step is 4 / 3.5, about 1.14.
                float fFactor = Math.max(1f, Math.min(4f, fScale * detector.getScaleFactor())) / fScale;
                fScale *= fFactor;
                // Scaling about the focus point keeps the spot between the fingers in place.
                mMatrix.postScale(fFactor, fFactor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        sgDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new picture is refitted and its zoom reset.
        fitPicture();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitPicture();
    }

    // Called from the super constructor too, before the fields are set.
    protected void fitPicture() {
        Drawable drawable = getDrawable();
        // Before the first layout the width is 0, so fitting waits for onSizeChanged.
        if (mMatrix == null || drawable == null || getWidth() == 0)
            return;
        // CENTER keeps the aspect ratio and centres the picture within the view.
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        fScale = 1f;
        setImageMatrix(mMatrix);
    }
}
