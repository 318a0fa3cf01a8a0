/*
 * Zooms by switching the view to the MATRIX scale type at the first pinch, starting from the
 * matrix the previous scale type produced so the image does not jump, and then post-scaling that
 * matrix about the pinch focus on every scale event. Single-finger touches still go to ImageView,
 * while multi-finger touches cancel its long press.
 */
package com.lansafen.derick.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers.
 */
public class TouchZoomImageView extends ImageView {
    /**
     * Keeps the zoom built up across pinches; this class never resets it.
     */
    private Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;

    public TouchZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // 从当前显示的位置开始缩放
                if (getScaleType() != ScaleType.MATRIX) {
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: a factor of 1.1 at focus (100, 50) scales around that point, so the
                // point stays fixed on screen, and factors multiply across events.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true for every event keeps the rest of the gesture coming to this view.
        if (event.getPointerCount() > 1 || scaleDetector.isInProgress()) {
            cancelLongPress();
            return true;
        }
        // 单指仍交给ImageView处理(长按保存)
        super.onTouchEvent(event);
        return true;
    }
}
