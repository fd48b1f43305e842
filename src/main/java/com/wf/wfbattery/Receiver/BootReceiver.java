/*
 * Reacts to any broadcast it receives, without checking the action, by starting MonitorService and
 * scheduling the first install-count alarm handled by AlarmReceiver.
 */
package com.wf.wfbattery.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wf.wfbattery.Service.MonitorService;
import com.wf.wfbattery.Util.CommonUtil;

public class BootReceiver extends BroadcastReceiver
{
    public BootReceiver()
    {
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        Intent mIntent =new Intent(context, MonitorService.class);
        context.startService( mIntent );

        // 1시간 뒤에 앱을 체크합니다.
        CommonUtil.setAlarmReceiver( context, System.currentTimeMillis() + 3600000, AlarmReceiver.ACTION_INSTALL_CHECK );
    }
}
