/*
 * An activity with no members of its own, so it has only Activity's inherited behavior.
 */
package com.wf.wfbattery.Dialog;

import android.app.Activity;

public class UserAccessActivity extends Activity
{
}
