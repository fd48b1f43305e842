/* Stand-in for Slidr (not served here): swipe the screen to the right to close the activity.
 * attach() moves the window's content into a SliderPanel that follows horizontal drags. */
package com.r0adkll.slidr;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.View;

import com.r0adkll.slidr.model.SlidrConfig;

public final class Slidr {
    private Slidr() {
    }

    public static void attach(Activity activity, SlidrConfig config) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        SliderPanel panel = new SliderPanel(activity, config);
        decor.removeViewAt(0);
        panel.addView(content, content.getLayoutParams());
        decor.addView(panel, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
