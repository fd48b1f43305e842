package com.wf.wfbattery.Service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.wf.wfbattery.Activity.OptimizationActivity;
import com.wf.wfbattery.R;

/**
 * Shows a pulsing overlay view on top of other apps.
 */
public class UserAccessService extends Service {
    View view;
    TextView txtTitle;
    WindowManager.LayoutParams params;
    private WindowManager windowManager;
    public UserAccessService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start takes down the view shown before, then inflates and adds a new one.
        removeView();
        view = LayoutInflater.from(this).inflate(R.layout.user_access, null);
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        // TYPE_PHONE draws over other apps and needs the overlay permission. FLAG_NOT_FOCUSABLE
        // leaves key input to the window behind.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT
                , WindowManager.LayoutParams.WRAP_CONTENT
                , WindowManager.LayoutParams.TYPE_PHONE
                , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                , PixelFormat.TRANSLUCENT);
        setTwinkle();
        // windowManager is set in onCreate, which always runs before onStartCommand.
        windowManager.addView(view, params);
        txtTitle.setText("해제하시오");

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the view, stops its pulse and takes it off the window manager.
                view.setVisibility(View.GONE);
                removeView();
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Fades in over one second. When that ends it fades out, then restarts itself, so the pulse
     * repeats for as long as the view is shown.
     */
    private void setTwinkle() {
        ViewCompat.animate(view)
                .alpha(1.0f)
                .setDuration(1000)
                .setListener(new OptimizationActivity.SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(View view) {
                        ViewCompat.animate(view)
                                .alpha(0)
                                .setDuration(1000)
                                .setListener(new OptimizationActivity.SimpleAnimationListener() {
                                    @Override
                                    public void onAnimationEnd(View view) {
                                        setTwinkle();
                                    }
                                })
                                .start();
                    }
                })
                .start();
    }

    /**
     * Stops the pulse of the view shown, if any, and takes it off the window manager.
     */
    private void removeView() {
        if (view != null) {
            ViewCompat.animate(view).setListener(null).cancel();
            windowManager.removeView(view);
            view = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public void onDestroy() {
        removeView();
        super.onDestroy();
    }
}
