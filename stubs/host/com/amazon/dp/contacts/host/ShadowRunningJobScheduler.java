/*
 * Each work item is queued and the job runs here, not through Android's own scheduling, so the
 * comments below note where this shadow acts otherwise than Android.
 */
package com.amazon.dp.contacts.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Stands for Android's job scheduler (JobSchedulerImpl) in enqueue: it keeps each enqueued work
 * item and runs the job as Android does. It creates the job's service and binds it, starts the job
 * through IJobService with JobParameters whose IJobCallback hands out the queued work, and destroys
 * the service on the main looper once the queue is empty. Robolectric's own shadow records the job
 * and drops the work. robolectric.properties installs it.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowRunningJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final Map<Integer, Job> sJobs = new HashMap<Integer, Job>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (sJobs) {
            Job running = sJobs.get(job.getId());
            if (running == null) {
                running = new Job(job);
                sJobs.put(job.getId(), running);
                // The job starts as soon as the main looper runs, whatever constraints the JobInfo
                // sets; Android waits until they are met.
                new Handler(Looper.getMainLooper()).post(running::start);
            }
            work.setWorkId(++running.mLastWorkId);
            running.mQueue.add(work);
        }
        return JobScheduler.RESULT_SUCCESS;
    }

    /** Runs the main looper until every enqueued job has ended and its service is destroyed. */
    public static void awaitJobs() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            final boolean ended;
            synchronized (sJobs) {
                ended = sJobs.isEmpty();
            }
            if (ended) {
                // A job that ended posted its service's destroy before it left sJobs.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("jobs still running: " + sJobs.keySet());
    }

    @Resetter
    public static void reset() {
        synchronized (sJobs) {
            sJobs.clear();
        }
    }

    /** One running job: its queue and its service, bound. */
    private static class Job extends IJobCallback.Stub {
        private final JobInfo mInfo;
        private final Queue<JobWorkItem> mQueue = new ArrayDeque<JobWorkItem>();
        private int mLastWorkId;
        private ServiceController<? extends Service> mService;

        Job(JobInfo info) {
            mInfo = info;
        }

        void start() {
            final Intent bind = new Intent().setComponent(mInfo.getService());
            try {
                mService = Robolectric.buildService(Class.forName(mInfo.getService().getClassName())
                        .asSubclass(Service.class), bind).create();
                IJobService.Stub.asInterface(mService.get().onBind(bind)).startJob(new JobParameters(this,
                        null, mInfo.getId(), mInfo.getExtras(), mInfo.getTransientExtras(), null, 0,
                        true, false, false, null, null, null));
            } catch (ClassNotFoundException | RemoteException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public JobWorkItem dequeueWork(int jobId) {
            synchronized (sJobs) {
                final JobWorkItem work = mQueue.poll();
                // The job ends here, at the first empty poll. jobFinished below is ignored,
                // whereas Android ends a job when its service calls jobFinished.
                if (work == null) {
                    sJobs.remove(jobId, this);
                    new Handler(Looper.getMainLooper()).post(() -> mService.unbind().destroy());
                }
                return work;
            }
        }

        @Override
        public boolean completeWork(int jobId, int workId) {
            // Always true, even for a work id never handed out; Android answers false for unknown
            // work.
            return true;
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule) {
        }

        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing) {
        }

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) {
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long download, long upload) {
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long download, long upload) {
        }

        @Override
        public void setNotification(int jobId, int id, Notification notification, int policy) {
        }
    }
}
