/*
 * Schedules a wakeup alarm at the calendar's time, choosing the AlarmManager call by Android
 * version.
 */
package com.quasavo.excelcontacts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

import java.util.Calendar;

public class AlarmUtil {
    public static void setAlarm(AlarmManager alarmMgr, Calendar calendar, PendingIntent alarmIntent){

        // API 31 and up gets the inexact idle-allowed call, 23 to 30 the exact one, and older
        // versions an alarm clock entry.
        if (Build.VERSION.SDK_INT >= 31) {
            alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),  alarmIntent);
        }else if (Build.VERSION.SDK_INT >= 23) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }else alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), alarmIntent), alarmIntent);

    }

}
