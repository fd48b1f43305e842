package com.wf.wfbattery.Usage;

import android.app.Application;
import android.content.Context;

import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Util.CommonUtil;

/**
 * Remaining battery time for one kind of use.
 */
public class BatteryCalc {

    /**
     * Drain factor per use: the per-percent discharge time is multiplied by it, so standby lasts
     * longest and games the shortest. Unknown modes use 1.
     */
    private static double getFactor(int mode) {
        switch (mode) {
            case 7: // game
                return 0.2;
            case 5: // music
                return 1.1;
            case 4: // video
                return 0.33;
            case 3: // web
                return 0.4;
            case 1: // call
                return 0.7;
            case 0: // standby
                return 2.5;
            default:
                return 1;
        }
    }

    /**
     * Level × per-percent time × the mode's factor, as "HH"/"MM" through R.string.main_time, or
     * only minutes through R.string.main_time2 when the hours are 0. Example: 50 % at 1,296,000 ms
     * per percent for a game (0.2) is 216 minutes, so hours "03" and minutes "36".
     */
    public static String getRemainTime(Context context, BatteryInfo info, int mode) {
        long time = (long) (info.getLevel()
                * CommonUtil.getDisChargingTimeForOnePercent((Application) context.getApplicationContext())
                * getFactor(mode));
        long minutes = time / (60 * 1000);

        String hour = CommonUtil.LPad(String.valueOf(minutes / 60), 2, '0');
        String min = CommonUtil.LPad(String.valueOf(minutes % 60), 2, '0');

        if (hour.equals("00")) {
            return String.format(context.getResources().getString(R.string.main_time2), min);
        }
        return String.format(context.getResources().getString(R.string.main_time), hour, min);
    }
}
