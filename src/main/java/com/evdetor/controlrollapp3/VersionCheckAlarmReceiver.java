/*
 * Alarm target: an intent carrying the check action re-arms its own hour for the next day and
 * queues a version check job, while any other intent re-arms all three daily alarms.
 */
package com.evdetor.controlrollapp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class VersionCheckAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!VersionCheckScheduler.checkAction.equals(intent.getAction()))
        {
            VersionCheckScheduler.ScheduleAll(context);
            return;
        }

        VersionCheckScheduler.ScheduleHour(context, intent.getIntExtra("hour", -1));
        VersionCheckScheduler.EnqueueCheck(context);
    }
}
