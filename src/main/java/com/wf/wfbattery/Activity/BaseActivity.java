package com.wf.wfbattery.Activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. A FragmentActivity, so screens can use getSupportFragmentManager().
 */
public class BaseActivity extends FragmentActivity {
}
