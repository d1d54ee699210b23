/*
 * Hosts process-wide app state: a static instance set in onCreate, the main-thread handler, a weak
 * reference to the resumed activity and a background operation queue. The constructor builds a
 * heartbeat runnable that reposts itself on the handler and times the gap between its runs. After
 * the heartbeat has run once, postOnUIThread stops posting directly and queues tasks instead. The
 * heartbeat then releases one queued task per beat, and only when the beat was on time and no
 * earlier task is still marked as running. TimeTrackingRunnable clears that running mark when its
 * task returns or throws.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dorsaza.radarnow.util.appcontext.App;
import com.dorsaza.radarnow.util.appcontext.AppContextBuilder;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ThisApp extends Application {

    /**
     * Milliseconds above which a heartbeat gap or a task's run time is logged as delayed; a late
     * heartbeat also holds back queued tasks for that beat.
     */
    public static final int UI_THREAD_ALLOWANCE_MS = 500;
    private final MightyHandler mHandler;
    /**
     * Set in onCreate and cleared in onTerminate; isStarted and instance read it.
     */
    private static ThisApp mInstance;

    /**
     * Shared by DetailedLogFormatter for the date column of non-stdout log lines.
     */
    public static final SimpleDateFormat datetimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public ThisApp() {

        // Registered before the handler, heartbeat and queue are built.
        AppContextBuilder.set(this);
        mHandler = new MightyHandler();
        mCurrentActivity = null;

        _heartbeat = new Runnable() {
            // Started at construction; each run restarts it, so duration() is the gap since the
            // previous run.
            Timing t = new Timing();

            @Override
            public void run() {
                _heartbeatRunning = true;
                // If the previous run restarted t 620 ms ago, this beat logs the delay and
                // dispatches nothing.
                boolean delayed = t.duration() > UI_THREAD_ALLOWANCE_MS;
                if (delayed)
                    MightyLog.i("Heartbeat: Delayed for " + t);
                t.start();
                handler().post(this);

                // Only one queued task is in flight at a time: the flag set here is cleared by
                // TimeTrackingRunnable when the task ends.
                if (!delayed && !_isRunningDelayableRunnable) {
                    Runnable delayableRunnable = _delayableRunnables.poll();
                    if (delayableRunnable != null) {
                        _isRunningDelayableRunnable = true;
                        handler().post(delayableRunnable);
                    }
                }
            }
        };

        mBackgroundQueue = new OperationQueue().setQueueName("App Background");
    }

    @Override
    public void onCreate() {
        // Assigned before logging setup and super.onCreate, so handler() and instance() return
        // this object to code that runs after it.
        mInstance = this;

        MightyLogger logger = MightyLogger.instance();
        MightyLogger.setAppCode(Rx.about().appCode());
        logger.setFormatter(new DetailedLogFormatter());
        // Log printing is on only in debug builds.
        logger.setIsPrintLogs(GenericUtils.isDebugBuild());
        logger.setLevel("debug");

        MightyLog.i("1. Application started. %s", TestHelper.isInTests() ? "TESTS" : "");

        super.onCreate();

        // Loads and initializes AsyncTask on the thread running onCreate; any failure is
        // swallowed.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }

    @Override
    public void onTerminate() {
        MightyLog.i("Application: onTerminate");
        mInstance = null;
        super.onTerminate();
    }

    public static boolean isStarted() {
        return mInstance != null;
    }

    /**
     * Before onCreate this sleeps 50 ms once, prints a stack trace and returns mInstance, which
     * may still be null.
     */
    public static ThisApp instance() {
        if (mInstance == null) {
            // Wait for the app to initialize
            SystemClock.sleep(50);
            new Throwable().printStackTrace();
        }
        return mInstance;
    }

    public static MightyHandler handler() {
        return instance().mHandler;
    }

    public static Context context() {
        return App.context();
    }

    public static String string(int resId) {
        return App.context().getResources().getString(resId);
    }

    WeakReference<Activity> mCurrentActivity;

    /**
     * Null when no activity has resumed, the last one paused, or the referenced activity has been
     * collected.
     */
    public Activity activity() {
        return mCurrentActivity == null
                ? null
                : mCurrentActivity.get();
    }

    public void onResume(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    /**
     * Clears the reference only if the pausing activity is the recorded one or it was already
     * collected. If A resumes, then B resumes, then A pauses, B stays current.
     */
    public void onPause(Activity activity) {
        if (mCurrentActivity == null)
            return;
        Activity lastActivity = mCurrentActivity.get();
        if (lastActivity != null && lastActivity != activity)
            return;
        mCurrentActivity = null;
    }

    // Started

    protected final Timing mStarted = new Timing();

    public Timing started() {
        return mStarted;
    }

    // Custom error handling

    public int unhandledExceptionErrorMsgId(String errorMessage) {
        return Rx.r().msg_please_share_error_report_id();
    }

    public boolean isSendUsageScenarioInEmail() {
        return true;
    }

    public String onSendEmailToServer(String errorTitle, String errorMessage, String body) {
        return errorTitle;
    }

    public void onSendErrorReport(String email) {

    }

    public void onEnterTests() {
    }

    public void onExitTests() {
    }

    public void onException(Thread thread, Throwable ex) {
    }

    public void trackException(String msg, Throwable ex) {
        MightyLog.i("%s\n%s", msg, ex != null ? GenericUtils.getStacktrace(ex) : "");
    }

    // UI

    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    /**
     * Finishes the activity, then on a later handler turn opens the home screen, and on a turn
     * after that kills this process.
     */
    public void exit(final Activity activity) {
        activity.finish();
        ThisApp.handler().post(new Runnable() {
            @Override
            public void run() {
                // Go to Android home screen
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(startMain);

                // And kill the app
                handler().post(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
        });
    }

    // ATM

    public boolean isATM() {
        return false;
    }

    public void setATM(boolean isATM) {
    }

    // UI Thread

    protected static class TimeTrackingRunnable implements Runnable {
        private String taskName;
        /**
         * One timer shared by every instance; each run restarts it.
         */
        static Timing runnableTiming = new Timing();

        public TimeTrackingRunnable(String taskName, Runnable r) {
            this.r = r;
            this.taskName = taskName;
        }

        private Runnable r;

        /**
         * The running flag is cleared on normal return via onFinished and on any unchecked throw
         * before rethrowing. The finally block logs any run longer than 500 ms. This also applies
         * when runOrPostOnUIThread runs the task inline.
         */
        @Override
        public void run() {
            runnableTiming.start();
            try {
                r.run();
                onFinished();
            } catch (RuntimeException | Error e) {
                _isRunningDelayableRunnable = false;
                throw e;
            } finally {
                boolean delayed = runnableTiming.duration() > UI_THREAD_ALLOWANCE_MS;
                if (delayed)
                    MightyLog.i(String.format("Benchmark: %s: took " + runnableTiming, taskName));
            }
        }

        public void onFinished() {
            _isRunningDelayableRunnable = false;
        }
    }

    public void fixKeyboardPan(Activity activity) {
    }

    /**
     * Tasks waiting for the heartbeat. A concurrent queue is used because postOnUIThread may be
     * called from any thread.
     */
    protected static ConcurrentLinkedQueue<Runnable> _delayableRunnables = new ConcurrentLinkedQueue<Runnable>();
    protected static boolean _isRunningDelayableRunnable = false;
    private static boolean _heartbeatRunning = false;
    protected Runnable _heartbeat;

    /**
     * Null tasks are ignored. Each task is wrapped for timing, then queued if the heartbeat has
     * run, otherwise posted straight to the handler.
     */
    public static void postOnUIThread(String taskName, Runnable r) {
        if (r == null) return;

        TimeTrackingRunnable sTaskName = new TimeTrackingRunnable(taskName, r);

        if (_heartbeatRunning) {
            _delayableRunnables.add(sTaskName);
        } else {
            handler().post(sTaskName);
        }
    }

    public static void shouldBeUIThread() {
        ThreadUtils.shouldBeUIThread();
    }

    public static void resetThreadForTests() {
        ThreadUtils.resetThreadForTests();
    }

    /**
     * On the UI thread the task runs inline, still timed; elsewhere it goes through
     * postOnUIThread.
     */
    public static void runOrPostOnUIThread(String taskName, Runnable r) {
        if (r == null) return;

        if (ThreadUtils.isUiThread())
            new TimeTrackingRunnable(taskName, r).run();
        else
            postOnUIThread(taskName, r);
    }

    /**
     * Counts tracked handler runnables whose referents are still reachable, then logs that count
     * with the memory allocation details.
     */
    public static void testMemoryLeaks() {
        int leaks = 0;
        for (WeakReference<Runnable> weakRef : MightyHandler.currentRunnables)
            if (weakRef.get() != null)
                leaks++;
        MightyLog.i("ThisApp: Potential memory leaks: [%s]", leaks);
        MightyLog.i(MemoryAllocation.tracker().details());
    }

    // -- App Reports

    public String getResourceUsageForLog() {
        return null;
    }

    public String formatLogRecord(String text) {
        return text;
    }

    // -- Formatters

    public static class DetailedLogFormatter extends MightyLogger.LogFormatter {
        /**
         * Reused for every record instead of allocating a Date each time.
         */
        protected final Date dateCache = new Date();

        @Override
        public String formatLogRecord(String message) {
            dateCache.setTime(mCurrentTimeMs);
            String date = datetimeFormatter.format(dateCache);
            String threadId = String.format("%.5s", mThreadId);

            String sResourceUsage = DebugUtils.debugger().getResourceUsage();
            if (isPrintingToStdOut)
                return String.format("%s; %s (%s)", threadId, message, sResourceUsage);
            else
                return String.format("%s; %s; %s (%s)", date, threadId, message, sResourceUsage);
        }
    }

    // -- Async

    protected final OperationQueue mBackgroundQueue;

    public OperationQueue backgroundQueue() {
        return mBackgroundQueue;
    }

    /**
     * run returns a Promise for the task's result, while schedule below returns a
     * PromisedCondition for a plain Runnable.
     */
    public <T> Promise<T> inBackground(OperationQueue.BackgroundRunnable<T> runnable) {
        return mBackgroundQueue.run(runnable);
    }

    public PromisedCondition inBackground(Runnable runnable) {
        return mBackgroundQueue.schedule(runnable);
    }
}
