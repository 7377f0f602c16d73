/*
 * Arms one-shot daily alarms at 6, 12 and 23 o'clock that reach VersionCheckAlarmReceiver. The
 * receiver re-arms the hour that fired and calls EnqueueCheck, which starts
 * VersionCheckJobService. Because each alarm fires only once, this re-arming is what keeps the
 * daily cycle going.
 */
package com.evdetor.controlrollapp3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public final class VersionCheckScheduler
{
    public static final String checkAction = "com.evdetor.controlrollapp3.CHECK_VERSION_24211";

    private static final int jobId = 24211;
    private static final int[] hours = {6, 12, 23};

    private VersionCheckScheduler()
    {
    }

    public static void ScheduleAll(Context context)
    {
        for (int hour : hours) ScheduleHour(context, hour);
    }

    public static void ScheduleHour(Context context, int hour)
    {
        // Rejects any other hour, including the -1 the receiver gets when the "hour" extra is
        // missing.
        if (hour != 6 && hour != 12 && hour != 23) return;

        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) return;

        long now = System.currentTimeMillis();
        Calendar trigger = Calendar.getInstance();
        trigger.set(Calendar.HOUR_OF_DAY, hour);
        trigger.set(Calendar.MINUTE, 0);
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        // If today's time has already come, tomorrow is used: at 13:00, hour 12 fires tomorrow at
        // 12:00, while hour 23 fires today at 23:00.
        if (trigger.getTimeInMillis() <= now) trigger.add(Calendar.DAY_OF_YEAR, 1);

        Intent alarmIntent = new Intent(appContext, VersionCheckAlarmReceiver.class);
        alarmIntent.setAction(checkAction);
        alarmIntent.putExtra("hour", hour);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // Using jobId plus the hour as the request code gives each hour its own PendingIntent, so
        // the three alarms coexist, and re-arming the same hour replaces its earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                appContext,
                jobId + hour,
                alarmIntent,
                flags);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            // setAndAllowWhileIdle lets the alarm fire in Doze, though not at an exact time.
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    trigger.getTimeInMillis(),
                    pendingIntent);
        }
        else
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), pendingIntent);
        }
    }

    public static void EnqueueCheck(Context context)
    {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;

        // The job id is the same on every call, so scheduling while a job is pending replaces it;
        // the job may start at once and must start within 60 seconds.
        JobInfo jobInfo = new JobInfo.Builder(
                jobId,
                new ComponentName(context, VersionCheckJobService.class))
                .setMinimumLatency(0)
                .setOverrideDeadline(60000)
                .build();
        scheduler.schedule(jobInfo);
    }
}
