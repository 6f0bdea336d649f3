package com.bosch.kitchenexperience.droid.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress view. Until the first progress value arrives it spins (indeterminate);
 * afterwards it draws an arc for the progress, from 0 to 1, on top of a full rim.
 */
public class ProgressWheel extends View {

    /**
     * Notified while the wheel draws.
     */
    public interface ProgressCallback {
        /**
         * The wheel has drawn determinate progress for the first time.
         */
        void onStartedDrawingDeterminateProgress();

        /**
         * The drawn progress changed, from 0 to 1.
         */
        void onProgressUpdate(float progress);
    }

    private static final float BAR_WIDTH_DIP = 4f;
    private static final float SPIN_DEGREES_PER_SECOND = 270f;
    private static final float SPIN_ARC_DEGREES = 90f;
    /**
     * How far the drawn progress may move toward the target per second when animated.
     */
    private static final float PROGRESS_PER_SECOND = 1f;

    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _circleBounds = new RectF();
    private final float _barWidth;

    private boolean _isDeterminate = false;
    private boolean _hasDrawnDeterminateProgress = false;
    private float _drawnProgress = 0f;
    private float _targetProgress = 0f;
    private float _spinAngle = 0f;
    private long _lastFrameTime = 0;

    private ProgressCallback _callback = null;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        _barWidth = BAR_WIDTH_DIP * context.getResources().getDisplayMetrics().density;

        _barPaint.setStyle(Paint.Style.STROKE);
        _barPaint.setStrokeWidth(_barWidth);
        _barPaint.setStrokeCap(Paint.Cap.ROUND);
        _barPaint.setColor(Color.WHITE);

        _rimPaint.setStyle(Paint.Style.STROKE);
        _rimPaint.setStrokeWidth(_barWidth);
        _rimPaint.setColor(Color.argb(64, 255, 255, 255));
    }

    /**
     * Moves the wheel toward the given progress, from 0 to 1, animating the change.
     */
    public void setProgress(float progress) {
        _targetProgress = clamp(progress);
        if (!_isDeterminate) {
            _isDeterminate = true;
            _drawnProgress = 0f;
        }
        invalidate();
    }

    /**
     * Shows the given progress, from 0 to 1, at once.
     */
    public void setImmediateProgress(float progress) {
        _targetProgress = clamp(progress);
        _drawnProgress = _targetProgress;
        _isDeterminate = true;
        _lastFrameTime = 0;
        invalidate();
    }

    /**
     * @return whether the wheel shows progress (true) or spins (false)
     */
    public boolean isDeterminate() {
        return _isDeterminate;
    }

    public void setBarColor(int color) {
        _barPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        _rimPaint.setColor(color);
        invalidate();
    }

    public void setCallback(ProgressCallback callback) {
        _callback = callback;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float diameter = Math.min(width - getPaddingLeft() - getPaddingRight(),
                height - getPaddingTop() - getPaddingBottom()) - _barWidth;
        float left = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight() - diameter) / 2f;
        float top = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom() - diameter) / 2f;
        _circleBounds.set(left, top, left + diameter, top + diameter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long now = SystemClock.uptimeMillis();
        float elapsedSeconds = _lastFrameTime == 0 ? 0f : (now - _lastFrameTime) / 1000f;
        _lastFrameTime = now;

        canvas.drawArc(_circleBounds, 0, 360, false, _rimPaint);

        if (_isDeterminate) {
            float previous = _drawnProgress;
            if (_drawnProgress < _targetProgress) {
                _drawnProgress = Math.min(_targetProgress, _drawnProgress + PROGRESS_PER_SECOND * elapsedSeconds);
            } else if (_drawnProgress > _targetProgress) {
                _drawnProgress = _targetProgress;
            }
            canvas.drawArc(_circleBounds, -90, 360 * _drawnProgress, false, _barPaint);

            ProgressCallback callback = _callback;
            if (!_hasDrawnDeterminateProgress) {
                _hasDrawnDeterminateProgress = true;
                if (callback != null) {
                    callback.onStartedDrawingDeterminateProgress();
                }
            }
            if (callback != null && previous != _drawnProgress) {
                callback.onProgressUpdate(_drawnProgress);
            }
            if (_drawnProgress != _targetProgress) {
                postInvalidateOnAnimation();
            } else {
                _lastFrameTime = 0;
            }
        } else {
            _spinAngle = (_spinAngle + SPIN_DEGREES_PER_SECOND * elapsedSeconds) % 360f;
            canvas.drawArc(_circleBounds, _spinAngle - 90, SPIN_ARC_DEGREES, false, _barPaint);
            if (getVisibility() == VISIBLE) {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        _lastFrameTime = 0;
        if (visibility == VISIBLE) {
            invalidate();
        }
    }

    private static float clamp(float progress) {
        return Math.max(0f, Math.min(1f, progress));
    }
}
