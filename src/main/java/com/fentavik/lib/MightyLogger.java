/*
 * Keeps one shared logger that checks the level on the calling thread and hands each record to an
 * OperationQueue task. That task formats the record, appends it to a capped list of recent records
 * and prints it to logcat if printing is on. The list sits in InternalVariables and is reached
 * only through variables(), which checks that the caller runs on the queue, so getUsageScenario
 * takes its copy inside a scheduled task and returns it through a Promise. All records share one
 * LogFormatter, and its fields are set inside the queue task just before each use.
 */
package com.fentavik.lib;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MightyLogger implements MightyLoggerConsts {
    protected static MightyLogger mInstance = new MightyLogger();

    public static MightyLogger instance() {
        return mInstance;
    }

    protected static String mAppCode = "app";

    /**
     * Levels are compared by exact string match, not ranked: i() and e() print unless the level is
     * "none", and d() prints only when it is exactly "debug", so the default "info" drops debug
     * records.
     */
    String mLevel = LEVEL_INFO;
    AtomicBoolean mIsPrintLogs = new AtomicBoolean(true);
    final AtomicReference<LogFormatter> mFormatter = new AtomicReference<LogFormatter>(new LogFormatter());

    final OperationQueue mQueue = new OperationQueue();

    public OperationQueue queue() {
        return mQueue;
    }

    public void i(String format, final Object...params) {
        if (isLevel(MightyLoggerConsts.LEVEL_NONE)) {
            return;
        }
        // The callback picks the logcat priority; appCode() is read when the queue prints, so a
        // setAppCode call also retags records still waiting.
        addLog(format, new OnPrintLogCallback(){
            public void onPrint(String message) {
                Log.i(appCode(), message);
            }
        }, params);
    }
    public void d(String format, final Object...params) {
        if (!isLevel(MightyLoggerConsts.LEVEL_DEBUG)) {
            return;
        }
        addLog(format, new OnPrintLogCallback() {
            public void onPrint(String message) {
                Log.d(appCode(), message);
            }
        }, params);
    }

    public void e(String format, final Object...params) {
        if (isLevel(MightyLoggerConsts.LEVEL_NONE)) {
            return;
        }
        addLog(format, new OnPrintLogCallback() {
            public void onPrint(String message) {
                Log.e(appCode(), message);
            }
        }, params);
    }


    // -------------------------------------------------------------------------------------------
    // Usage scenario

    public List<String> getUsageScenario() {
        final Promise<List<String>> result = new Promise<List<String>>();
        queue().schedule(new Runnable() {
            public void run() {
                ArrayList<String> list = new ArrayList<String>(variables().mUsageScenario);
                result.set(list);
            }
        });
        return result.get();
    }

    // -------------------------------------------------------------------------------------------
    // Properties

    public String getLevel() {
        return mLevel;
    }

    public boolean isLevel(String level) {
        return TextUtils.equals(level, mLevel);
    }

    public void setLevel(String level) {
        mLevel = level;
    }

    public boolean isPrintLogs() {
        return mIsPrintLogs.get();
    }

    public void setIsPrintLogs(boolean isPrintLogs) {
        mIsPrintLogs.set(isPrintLogs);
    }

    public void setFormatter(LogFormatter formatter) {
        mFormatter.set(formatter);
    }

    // -------------------------------------------------------------------------------------------
    // Protected and private

    protected static class OnPrintLogCallback {
        public void onPrint(String message) {
        }
    }

    public static class LogFormatter {
        protected long mThreadId;
        protected long mCurrentTimeMs;
        protected long mElapsedTimeMs;
        protected boolean isPrintingToStdOut;

        public String formatLogRecord(String message) {
            return message;
        }
    }

    static class InternalVariables {
        final List<String> mUsageScenario = new LinkedList<String>();
        long usageScenarioThreshold = USAGE_SCENARIO_THRESHOLD;
    }

    protected void addLog(final String format, final OnPrintLogCallback printCallback, final Object...params) {
        // The thread and both clocks are read here, before queuing, so the record carries the
        // caller's thread and the time of the call rather than the time the queue reached it.
        final long threadId = Thread.currentThread().getId();
        final long currentTimeMs = System.currentTimeMillis();
        final long elapsedTimeMs = SystemClock.elapsedRealtime();

        queue().run(new OperationQueue.BackgroundRunnable<List<String>>("Add log record") {
            @Override
            protected void internalRun() {
                promise().allowLongRun(true);
                try {
                    // Format message
                    String message = format;
                    // With no params the format is kept as-is, so a literal '%' is harmless; with
                    // params a bad pattern throws and is handled below.
                    if (params != null && params.length > 0) {
                        message = String.format(format, params);
                    }

                    // The stored copy and the printed copy come from two formatLogRecord calls
                    // that differ only in isPrintingToStdOut, so a subclass can render them
                    // differently.
                    LogFormatter formatter = mFormatter.get();
                    formatter.mThreadId = threadId;
                    formatter.mCurrentTimeMs = currentTimeMs;
                    formatter.mElapsedTimeMs = elapsedTimeMs;
                    formatter.isPrintingToStdOut = false;

                    // Store log record for error report
                    final List<String> mUsageScenario = variables().mUsageScenario;
                    mUsageScenario.add(formatter.formatLogRecord(message));
                    // Threshold for older records
                    final long threshold = variables().usageScenarioThreshold;
                    // Drops the oldest records from the head; with the default cap of 300, the
                    // 301st record removes the first one.
                    while (mUsageScenario.size() > threshold) {
                        mUsageScenario.remove(0);
                    }

                    // Print to stdout
                    if (isPrintLogs()) {
                        formatter.isPrintingToStdOut = true;
                        printCallback.onPrint(formatter.formatLogRecord(message));
                    }

                } catch (Exception e) {
                    // The failure is itself logged, which queues a new record, and the exception
                    // is then rethrown to the queue.
                    MightyLog.e("Exception during format: [%s]\nParams: isNull=%s, count=%d\n[%s]",
                        format,
                        params == null,
                        params != null ? params.length : 0,
                        GenericUtils.getStacktrace(e));
                    throw e;
                }
            }
        });
    }

    protected static String appCode() {
        return mAppCode;
    }

    public static void setAppCode(String appCode) {
        mAppCode = appCode;
    }


    // -------------------------------------------------------------------------------------------
    // Internal variables

    final InternalVariables mVariables = new InternalVariables(); // access via variables() method only

    InternalVariables variables() {
        // Guards the queue-owned state, so only code already running on mQueue may use it.
        queue().shouldBeCurrentQueue();
        return mVariables;
    }

}
