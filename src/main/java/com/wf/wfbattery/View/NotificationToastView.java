/*
 * Shows a banner in an overlay window at the top of the screen, slides it down into place, then
 * slides it up and removes the window after a timeout or a tap. init adds this layout as the
 * overlay and the banner as an invisible child, and once the banner is measured it moves it above
 * the top edge and animates it back. mHideHandler runs the hide animation, either 5.5 s later or
 * at once on a touch release.
 */
package com.wf.wfbattery.View;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.wf.wfbattery.Activity.OptimizationActivity;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.ViewObserverUtil;

public class NotificationToastView extends FrameLayout {

    View mHeadUpView;

    /**
     * Distance the hide animation slides up; it is 0 until the size callback runs, and a hide
     * before then targets y 0.
     */
    int mHeadUpHeight;

    WindowManager mWindowManager;
    Context context;
    boolean mIsDetach = false;

    /**
     * Each message slides the banner up by its height over 500 ms, then removes this view from the
     * window; errors from the removal are ignored.
     */
    Handler mHideHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            ViewCompat.animate(mHeadUpView).y(-mHeadUpHeight)
                    .setDuration(500).setInterpolator(new AccelerateInterpolator())
                    .setListener(new OptimizationActivity.SimpleAnimationListener() {
                        @Override
                        public void onAnimationEnd(View view) {
                            // Clearing the listener keeps later animations on the banner from
                            // running this end handler.
                            ViewCompat.animate(mHeadUpView).setListener(null);

                            try {
                                CommonUtil.getWindowManager(getContext())
                                        .removeView(NotificationToastView.this);
                            } catch (Exception e) {

                            }
                        }
                    }).start();
            return false;
        }
    });

    public NotificationToastView(Context context) {
        super(context);
        // Only this constructor sets context, which init needs for the window service.
        this.context = context;
    }

    public NotificationToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(View v) {
        mHeadUpView = v;

        // Overlays use TYPE_APPLICATION_OVERLAY from API 26 and TYPE_SYSTEM_ALERT below it.
        int windowType = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // Full width and wrapped height; the window never takes focus, and touches outside it
        // reach the windows below.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                windowType, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(this, layoutParams);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) CommonUtil.pixelFromDp(64));
        lp.leftMargin = (int) CommonUtil.pixelFromDp(5);
        lp.rightMargin = lp.leftMargin;
        lp.topMargin = (int) CommonUtil.pixelFromDp(30);
        // Kept invisible so it is not seen at its resting place before the callback moves it.
        mHeadUpView.setVisibility(INVISIBLE);
        addView(mHeadUpView, lp);

        ViewObserverUtil.getRealSize(mHeadUpView, new ViewObserverUtil.OnViewObservered() {
            @Override
            public void callback(int w, int h) {

                // The resting y is the slide-in target; y = -h puts the whole banner above the top
                // edge.
                float y = ViewCompat.getY(mHeadUpView);

                ViewCompat.setY(mHeadUpView, -h);

                mHeadUpView.setVisibility(VISIBLE);

                ViewCompat.animate(mHeadUpView).y(y)
                        .setDuration(500).setInterpolator(new AccelerateInterpolator())
                        .start();

                mHeadUpHeight = h;
                mHideHandler.sendEmptyMessageDelayed(0, 5500);
            }
        });
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Any release cancels the pending hide and hides now; the event still reaches the
        // children.
        if (ev.getAction() == MotionEvent.ACTION_UP){
            mHideHandler.removeCallbacksAndMessages(null);
            mHideHandler.sendEmptyMessage(0);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping queued messages stops a late hide from animating a view that has already left.
        mHideHandler.removeCallbacksAndMessages(null);
    }
}
