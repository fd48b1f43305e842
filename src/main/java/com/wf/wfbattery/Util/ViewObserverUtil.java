package com.wf.wfbattery.Util;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Waits for a view's layout and reports its size once.
 */
public class ViewObserverUtil {

    public interface OnViewObservered {
        void callback(int width, int height);
    }

    /**
     * Calls back on the first layout pass that gives the view a width above 0, then stops
     * listening. Passes before that are ignored.
     */
    public static void getRealSize(final View view, final OnViewObservered listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() <= 0) {
                    return;
                }
                // The view's current observer, since the one taken before attaching is merged
                // into the window's.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                listener.callback(view.getWidth(), view.getHeight());
            }
        });
    }
}
