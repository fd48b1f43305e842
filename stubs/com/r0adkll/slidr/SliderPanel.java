/* Stand-in for Slidr (not served here): the frame that takes a rightward drag of its content.
 * While dragging, the content follows the finger and a scrim fades from the start alpha to the end
 * alpha over the uncovered part. Released past the distance threshold (a share of the width) or
 * faster than the velocity threshold, the content slides out and the activity finishes; otherwise
 * it slides back. */
package com.r0adkll.slidr;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.r0adkll.slidr.model.SlidrConfig;

/**
 * Only a rightward drag of the content closes the screen here, unlike Slidr, whose panel can also
 * slide from the left, top, bottom or vertically according to its configured position.
 */
class SliderPanel extends FrameLayout {
    private final Activity mActivity;
    private final SlidrConfig mConfig;
    private final int mTouchSlop;
    private final Paint mScrimPaint = new Paint();
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    SliderPanel(Activity activity, SlidrConfig config) {
        super(activity);
        mActivity = activity;
        mConfig = config;
        float sensitivity = Math.max(config.getSensitivity(), 0.01f);
        mTouchSlop = (int) (ViewConfiguration.get(activity).getScaledTouchSlop() / sensitivity);
        setWillNotDraw(false);
    }

    private View content() {
        return getChildAt(0);
    }

    private boolean enabled() {
        return mConfig.getSensitivity() > 0f && content() != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                track(ev);
                float dx = ev.getRawX() - mDownX;
                float dy = ev.getRawY() - mDownY;
                if (dx > mTouchSlop && dx > Math.abs(dy)) {
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                track(ev);
                float dx = ev.getRawX() - mDownX;
                if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getRawY() - mDownY)) {
                    mDragging = true;
                }
                if (mDragging) {
                    moveContent(Math.max(0f, dx));
                }
                return true;
            case MotionEvent.ACTION_UP:
                track(ev);
                release(true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                release(false);
                return true;
        }
        return true;
    }

    private void startTracking(MotionEvent ev) {
        mDownX = ev.getRawX();
        mDownY = ev.getRawY();
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = VelocityTracker.obtain();
        track(ev);
    }

    private void track(MotionEvent ev) {
        if (mVelocityTracker != null) {
            // Raw coordinates, as the content (and so the local frame) moves under the finger.
            MotionEvent copy = MotionEvent.obtain(ev);
            copy.setLocation(ev.getRawX(), ev.getRawY());
            mVelocityTracker.addMovement(copy);
            copy.recycle();
        }
    }

    private void release(boolean mayClose) {
        float velocity = 0f;
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000);
            velocity = mVelocityTracker.getXVelocity();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        if (!mDragging) {
            return;
        }
        mDragging = false;
        float offset = content().getTranslationX();
        boolean pastDistance = offset > getWidth() * mConfig.getDistanceThreshold();
        boolean fastEnough = mConfig.getVelocityThreshold() > 0f && velocity > mConfig.getVelocityThreshold();
        if (mayClose && (pastDistance || fastEnough)) {
            slideTo(getWidth(), new Runnable() {
                @Override
                public void run() {
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, 0);
                }
            });
        } else {
            slideTo(0, null);
        }
    }

    private void moveContent(float offset) {
        content().setTranslationX(offset);
        invalidate();
    }

    private void slideTo(float target, final Runnable endAction) {
        content().animate().translationX(target).setDuration(200)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        invalidate();
                    }
                })
                .withEndAction(endAction != null ? endAction : new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                }).start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        View content = content();
        float offset = content != null ? content.getTranslationX() : 0f;
        if (offset > 0f && getWidth() > 0) {
            float fraction = Math.min(1f, offset / getWidth());
            float alpha = mConfig.getScrimStartAlpha()
                    + (mConfig.getScrimEndAlpha() - mConfig.getScrimStartAlpha()) * fraction;
            int color = mConfig.getScrimColor();
            mScrimPaint.setColor(Color.argb((int) (alpha * Color.alpha(color)), Color.red(color),
                    Color.green(color), Color.blue(color)));
            canvas.drawRect(0, 0, offset, getHeight(), mScrimPaint);
        }
        super.dispatchDraw(canvas);
    }
}
