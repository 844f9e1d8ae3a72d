/*
 * Runs the whole app under Robolectric. open() clears process-wide statics, hands the project JSON
 * to the content service's loadApplication and starts SplashActivity, then the CcmdActivity that
 * it starts. settle() is the step that keeps tests in sync: it takes the jobs
 * CapturingJobScheduler captured one at a time, runs each on a worker thread, then waits for
 * DataLoader's active loads, idling the main looper all the while. texts() gathers the visible
 * text that the assertions read.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.SplashActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.action2.DataLoader;
import app.action2.JsonData;
import kotlinx.coroutines.Job;

/**
 * Starts the app as the launcher and the system would: SplashActivity from the launcher intent,
 * CcmdActivity when it is started, and each job JobIntentService enqueues on a background thread.
 * Tests that use it run with @Config(shadows = CapturingJobScheduler.class).
 */
public final class AppHarness {
    /**
     * Set by launch. activity() cannot be used before a launch.
     */
    public ActivityController<CcmdActivity> controller;

    /** Loads the project JSON, then starts the app from the launcher. */
    public static AppHarness open(File content) throws Exception {
        // Cleared before loading, so that receivers and preferences from the previous test do not
        // react to this load.
        FreshProcess.reset();
        loadContent(content);
        AppHarness harness = new AppHarness();
        harness.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return harness;
    }

    public CcmdActivity activity() {
        return controller.get();
    }

    /**
     * Hands the project JSON to the content job's own loadApplication, as a finished fetch would:
     * the server's update check cannot be made (see README, hidden strings in SessionManager).
     */
    public static void loadContent(File content) throws Exception {
        JsonData data = new JsonData("{}");
        // The file's text goes in as projectData, with empty componentData, in the shape that
        // loadApplication reads.
        data.putObject("projectData", new JsonData(new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8)));
        data.putObject("componentData", new JsonData("{}"));
        ContentRepoServiceKotlin service = Robolectric.buildService(ContentRepoServiceKotlin.class).create().get();
        Method loadApplication = ContentRepoServiceKotlin.class.getDeclaredMethod("loadApplication", JsonData.class, boolean.class, JsonData.class);
        loadApplication.setAccessible(true);
        // Runs on a worker while the main looper keeps idling, so that anything the load posts to
        // the main thread still runs.
        runInBackground(() -> loadApplication.invoke(service, data, true, new JsonData("{}")));
    }

    public CcmdActivity launch(Intent launcherIntent) throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent).setup();
        // Idling lets the splash screen finish its work and start the next activity, whose intent
        // is read below.
        idle();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // setup takes the activity through create, start and resume, and settle then runs the jobs
        // and loads that this started.
        controller = Robolectric.buildActivity(CcmdActivity.class, next).setup();
        settle();
        return controller.get();
    }

    /** Runs the queued jobs and background loads and idles the main looper until nothing is left to do. */
    public void settle() throws Exception {
        // At most 20 jobs per settle. Jobs enqueued by a job are picked up in later rounds.
        for (int round = 0; round < 20; round++) {
            awaitLoads();
            JobWorkItem work;
            synchronized (CapturingJobScheduler.WORK) {
                if (CapturingJobScheduler.WORK.isEmpty()) {
                    break;
                }
                // Removed while the lock is held but run after it is released: the job enqueues
                // from its worker thread, and that thread would block on this lock.
                work = CapturingJobScheduler.WORK.remove(0);
            }
            runJob(work.getIntent());
        }
        // A last wait for the loads that the final job started.
        awaitLoads();
    }

    /**
     * Waits for the loads DataLoader runs in the background, idling the main looper for their
     * answers, so that none of them reaches the main looper after its test has ended.
     */
    @SuppressWarnings("unchecked")
    private static void awaitLoads() throws Exception {
        Field field = DataLoader.class.getDeclaredField("cache");
        field.setAccessible(true);
        // Waits for at most 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        boolean busy;
        do {
            // busy is read before idling, so after the last load ends there is one more idle,
            // which delivers the answer it posted.
            busy = ((Map<String, Job>) field.get(null)).values().stream().anyMatch(Job::isActive);
            idle();
            if (busy) {
                Thread.sleep(5);
            }
        } while (busy && System.currentTimeMillis() < deadline);
    }

    private void runJob(Intent intent) throws Exception {
        // A new service for each job, built and created as the system would, with onHandleWork
        // reached by reflection.
        ContentRepoServiceKotlin service = Robolectric.buildService(ContentRepoServiceKotlin.class).create().get();
        Method onHandleWork = ContentRepoServiceKotlin.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        runInBackground(() -> onHandleWork.invoke(service, intent));
    }

    interface Work {
        void run() throws Exception;
    }

    /** Runs work on a worker thread, as the system runs a job, while the main looper keeps going. */
    static void runInBackground(Work work) throws Exception {
        // The array carries the worker's exception out of the lambda so that it can fail the test
        // on the calling thread.
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        worker.start();
        long deadline = System.currentTimeMillis() + 20000;
        // The main looper is idled while waiting, so a worker that posts to the main thread and
        // waits for the answer can go on. The wait is capped at 20 seconds.
        while (worker.isAlive() && System.currentTimeMillis() < deadline) {
            idle();
            worker.join(10);
        }
        if (failure[0] != null) {
            throw new AssertionError("background work failed", failure[0]);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text shown on the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped along with all its children, so hidden popups and
        // pages add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. The others are added in depth-first layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
