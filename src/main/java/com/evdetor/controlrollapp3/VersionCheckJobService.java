/*
 * Runs a version check on the gate's background thread; onStartJob returns true so the job stays
 * open until the callback calls jobFinished without asking for a reschedule.
 */
package com.evdetor.controlrollapp3;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class VersionCheckJobService extends JobService
{
    @Override
    public boolean onStartJob(final JobParameters params)
    {
        VersionActivityGate.CheckAsync(this,
                result -> jobFinished(params, false));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }
}
