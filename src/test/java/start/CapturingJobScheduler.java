/*
 * Stands in for the platform job scheduler so that every work item enqueued through it is also
 * kept in WORK, where AppHarness.settle takes items to run.
 */
package start;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/** Robolectric's job scheduler, keeping the work items that JobIntentService enqueues. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class CapturingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Shared with worker threads, which enqueue while a job runs, so every access locks on the
     * list.
     */
    static final List<JobWorkItem> WORK = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.add(work);
        }
        // Still handed to Robolectric's scheduler, so that its own record of the job stays as
        // before.
        return super.enqueue(job, work);
    }
}
