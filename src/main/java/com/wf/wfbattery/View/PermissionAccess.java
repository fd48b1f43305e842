package com.wf.wfbattery.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.wf.wfbattery.Util.CommonUtil;

/**
 * Banner telling the user what to allow on the settings screen just opened. It is a
 * NotificationToastView carrying one line of text, so it slides in over that screen and hides by
 * itself or on tap. Build it with the one-argument constructor.
 */
public class PermissionAccess extends NotificationToastView {

    public PermissionAccess(Context context) {
        super(context);
    }

    public PermissionAccess(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PermissionAccess(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(int stringRes) {
        TextView textView = new TextView(getContext());
        textView.setText(stringRes);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setMaxLines(3);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setBackgroundColor(Color.argb(230, 33, 33, 33));
        int padding = (int) CommonUtil.pixelFromDp(12);
        textView.setPadding(padding, 0, padding, 0);

        init(textView);
    }
}
