/*
 * Wraps the system JobScheduler in a lazily created singleton so the app can queue a job for
 * NotificationTopService carrying a Bluetooth address, cancel it, and check whether it is pending.
 * init must run before addConnectionSchedule or hasJobInSchedule, which use the scheduler without
 * a null check, while cancel does nothing until init has run.
 */
package com.quareza.e1000.manager;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.quareza.e1000.service.NotificationTopService;

import java.util.List;

public class JobSchedulerManager {

    private static final int CONNECTION_DEADLINE = 1000;

    public static final int CONNECTION_JOB_ID = 105;

    private static JobSchedulerManager mInstance;

    private JobScheduler mJobScheduler;

    public static JobSchedulerManager getInstance() {
        if (mInstance == null) {
            mInstance = new JobSchedulerManager();
        }

        return mInstance;
    }

    public JobSchedulerManager init(final Context context) {
        if(mJobScheduler == null){
            // The application context is used so the singleton never holds an activity; only the
            // first call sets the scheduler.
            mJobScheduler = ((JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE));
        }

        return mInstance;
    }

    public void cancel(final int jobId) {
        if(mJobScheduler != null){
            mJobScheduler.cancel(jobId);
        }
    }

    public void addConnectionSchedule(final Context context, final int jobId, final String address){
        // Cancelling first means scheduling again with the same id replaces any pending job
        // instead of adding to it.
        mJobScheduler.cancel(jobId);

        final PersistableBundle extras = new PersistableBundle();
        extras.putString("selected_bt_address", address);

        // The 1000 ms override deadline makes the job run within about a second, and the service
        // reads the address from the "selected_bt_address" extra.
        final JobInfo schedule = new JobInfo.Builder(jobId, new ComponentName(context.getApplicationContext(), NotificationTopService.class))
                .setOverrideDeadline(CONNECTION_DEADLINE).setExtras(extras).build();
        mJobScheduler.schedule(schedule);
    }

    public boolean hasJobInSchedule(final int jobId){
        boolean hasId = false;
        // Linear scan of this app's pending jobs; returns on the first matching id.
        final List<JobInfo> allPendingJobs = mJobScheduler.getAllPendingJobs();
        for (JobInfo info : allPendingJobs) {
            if(info.getId() == jobId){
                hasId = true;
                break;
            }
        }

        return hasId;
    }
}
