/*
 * Shows a drawable fitted to the padded view area and lets the user pinch-zoom between 1x and 5x
 * of that fit, double-tap to 2.5x and back, and drag to pan. Every change is applied to
 * imageMatrixState and pushed with setImageMatrix, while zoom tracks the multiplier over the
 * fitted scale that resetZoom restores. resetZoom is posted after a drawable or size change so it
 * runs once the view has real dimensions. After each pan or scale, clampTranslation centres an
 * image narrower or shorter than the view and otherwise closes any gap at its edges. A touch that
 * ends with no pan and no second finger counts as a click.
 */
package com.brirorio.pdfatelier;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

final class ZoomImageView extends AppCompatImageView {
    /**
     * Zoom limits are multipliers of the fitted base scale, not absolute pixel scales.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 5f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final Matrix imageMatrixState = new Matrix();
    private final PointF lastTouch = new PointF();
    private float zoom = MIN_ZOOM;
    /**
     * Set by a pan step or a second finger; it suppresses the click on lift.
     */
    private boolean hasMoved;

    ZoomImageView(Context context) {
        this(context, null);
    }

    ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is required for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                toggleZoom(event.getX(), event.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Posted because width and height can still be zero before layout, in which case resetZoom
        // returns without doing anything.
        post(this::resetZoom);
    }

    void resetZoom() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();
        // Example: a 1000x1600 view and a 500x1000 drawable give base scale 2 and a 1000x2000
        // image, which is taller than the view and so is pinned to the top.
        float baseScale = viewWidth / drawableWidth;
        if (drawableHeight * baseScale < viewHeight) {
            baseScale = Math.min(baseScale, viewHeight / drawableHeight);
        }
        zoom = MIN_ZOOM;
        float scaledWidth = drawableWidth * baseScale;
        float scaledHeight = drawableHeight * baseScale;
        float left = getPaddingLeft() + (viewWidth - scaledWidth) * 0.5f;
        // A tall page starts at its top edge; a short one is centred vertically.
        float top = scaledHeight > viewHeight
                ? getPaddingTop()
                : getPaddingTop() + (viewHeight - scaledHeight) * 0.5f;
        imageMatrixState.reset();
        imageMatrixState.postScale(baseScale, baseScale);
        imageMatrixState.postTranslate(left, top);
        setImageMatrix(imageMatrixState);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(this::resetZoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // Keeps a parent container from stealing the gesture; released on up or cancel.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Both detectors see every event before the pan logic runs.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                hasMoved = true;
                break;
            // The finger that stays down takes over panning from where it is now.
            case MotionEvent.ACTION_POINTER_UP:
                // Uses pointer 0 unless pointer 0 is the one lifting, in which case pointer 1 is
                // used.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastTouch.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                hasMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning runs only with one finger and no pinch; moves of 0.5 px or less are
                // ignored as jitter, but lastTouch still advances.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float deltaX = event.getX() - lastTouch.x;
                    float deltaY = event.getY() - lastTouch.y;
                    if (Math.abs(deltaX) > 0.5f || Math.abs(deltaY) > 0.5f) {
                        imageMatrixState.postTranslate(deltaX, deltaY);
                        clampTranslation();
                        setImageMatrix(imageMatrixState);
                        hasMoved = true;
                    }
                    lastTouch.set(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // A cancelled gesture was never completed, so only a lift counts as a click.
                if (!hasMoved && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Always reports the click as handled.
        super.performClick();
        return true;
    }

    private void toggleZoom(float focusX, float focusY) {
        // The 0.05 margin absorbs float drift, so any zoom above about 1.05 is reset by a double
        // tap.
        if (zoom > MIN_ZOOM + 0.05f) {
            resetZoom();
            return;
        }
        float targetZoom = 2.5f;
        // The factor is relative to the current zoom; from 1x it scales by 2.5 around the tap
        // point.
        float scaleFactor = targetZoom / zoom;
        zoom = targetZoom;
        imageMatrixState.postScale(scaleFactor, scaleFactor, focusX, focusY);
        clampTranslation();
        setImageMatrix(imageMatrixState);
    }

    private void clampTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Maps the drawable's bounds through the matrix to get its on-screen rectangle.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrixState.mapRect(bounds);
        float viewLeft = getPaddingLeft();
        float viewTop = getPaddingTop();
        float viewRight = getWidth() - getPaddingRight();
        float viewBottom = getHeight() - getPaddingBottom();
        float viewWidth = viewRight - viewLeft;
        float viewHeight = viewBottom - viewTop;
        float deltaX = 0f;
        float deltaY = 0f;
        // Example: an 800 px wide image at left 300 in a 0 to 1000 px view gets deltaX = 100 - 300
        // = -200, which centres it at 100 to 900.
        if (bounds.width() <= viewWidth) {
            deltaX = viewLeft + (viewWidth - bounds.width()) * 0.5f - bounds.left;
        } else if (bounds.left > viewLeft) {
            deltaX = viewLeft - bounds.left;
        } else if (bounds.right < viewRight) {
            deltaX = viewRight - bounds.right;
        }
        if (bounds.height() <= viewHeight) {
            deltaY = viewTop + (viewHeight - bounds.height()) * 0.5f - bounds.top;
        } else if (bounds.top > viewTop) {
            deltaY = viewTop - bounds.top;
        } else if (bounds.bottom < viewBottom) {
            deltaY = viewBottom - bounds.bottom;
        }
        imageMatrixState.postTranslate(deltaX, deltaY);
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // Example: zoom 4.5 with factor 1.2 targets 5.4, clamped to 5, so the applied scale is
            // 5/4.5, about 1.11.
            float targetZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * scaleFactor));
            float appliedScale = targetZoom / zoom;
            zoom = targetZoom;
            imageMatrixState.postScale(appliedScale, appliedScale, detector.getFocusX(), detector.getFocusY());
            clampTranslation();
            setImageMatrix(imageMatrixState);
            return true;
        }
    }
}
