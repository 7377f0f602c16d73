/*
 * Tracks whether any activity is started, to tell when the app comes back from the background.
 * Version checks are scheduled at process start. They are scheduled again, together with a
 * foreground check, each time the first activity starts after the app was in the background.
 */
package com.evdetor.controlrollapp3;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

public final class EvdeTorApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate, so GetInstance returns null before that.
     */
    private static EvdeTorApplication instance;

    private int startedActivities;
    /**
     * Starts true, so the first activity start after launch also runs the foreground check.
     */
    private boolean background = true;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        VersionCheckScheduler.ScheduleAll(this);
    }

    public static EvdeTorApplication GetInstance() {
        return instance;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedActivities++;

        if (background) {
            background = false;
            VersionCheckScheduler.ScheduleAll(this);
            VersionActivityGate.CheckForeground(this);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // The count never goes below zero. A stop during a configuration change such as rotation
        // does not mark the app as backgrounded, so the restart that follows does not trigger
        // another check.
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            background = true;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
