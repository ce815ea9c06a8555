/*
 * Runs the updater as a JobScheduler job. onStartJob hands the work to ExchangeCommander and
 * returns true because the job finishes later. The queued task calls jobFinished without a
 * reschedule when updates are not allowed; otherwise it runs Updater.checkUpdates and then
 * finishes asking for a reschedule. The jobs are scheduled again right after the task is queued,
 * and onStopJob also asks for a retry.
 */
package com.ixmeno.lib.exchange.updating.scheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.updating.Updater;

public class UpdaterJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d("onStartJob");
        ExchangeCommander.execute(new Runnable() {
            @Override
            public void run() {
                if (!Updater.getUpdatesAllowed(getApplicationContext())) {
                    Log.d("updates restricted");
                    jobFinished(params, false);
                    return ;
                }
                Updater.checkUpdates(getApplicationContext());
                jobFinished(params, true);
            }
        });
        Updater.scheduleJobs(getApplicationContext());
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("onStopJob");
        return true;
    }


}
