/*
 * Installs a process-wide handler that, outside tests, turns a crash into a stored text report and
 * ends the process. The report joins a prompt for the user, device details, the stack trace, app
 * diagnostics and memory details, and is saved with the recent log records through
 * AbsSettingsWrapper. On a later start checkForErrorReports finds the report, asks the user
 * through a yes/no dialog and clears it. On yes it sends the report by email through a share
 * chooser, and onSendUsageScenario uses the same email path without a crash.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MightyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    protected Thread.UncaughtExceptionHandler defaultUEH;

    // -------------------------------------------------------------------------------------------
    // Public methods

    public MightyUncaughtExceptionHandler() {
        // Holds whatever handler was the default when this one was built; it is used only under
        // tests.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    /*
     * Any thread's uncaught exception ends up here: the report is saved
     * for the next launch and the process is killed.
     */
    public void uncaughtException(Thread t, Throwable e) {
        // Under tests the previous handler receives the crash, so the test runner sees it. With no
        // previous handler the trace is printed, as the JVM would.
        if (TestHelper.isInTests()) {
            if (defaultUEH != null) defaultUEH.uncaughtException(t, e);
            else e.printStackTrace();
            return;
        }

        MightyLog.i("--- CRASH ---");
        String stackTrace = "Stack trace:\n" + GenericUtils.getStacktrace(e);
        Log.e("Unhandled", stackTrace);

        List<String> errorParts = new ArrayList<String>();
        // The empty part, joined with "\n\n", leaves four newlines after the prompt, the same gap
        // onSendUsageScenario writes, giving the user room to type.
        String header = "Please give a few details about the issue you experienced:";
        errorParts.add(header);
        errorParts.add("");
        errorParts.add(MightyLog.getDeviceUsageInfo());
        errorParts.add(stackTrace);
        errorParts.add(Rx.about().diagnosticsText());
        errorParts.add(MemoryAllocation.tracker().details());

        MightyLog.i(MemoryAllocation.tracker().details());
        String errorReport = TextUtils.join("\n\n", errorParts);
        String usageScenario = MightyLog.getUsageScenario();

        // Saved so the next start can offer the report, since the process ends right after.
        AbsSettingsWrapper.addErrorReport(errorReport, usageScenario);

        ThisApp.instance().onException(t, e);

        // Outside tests the previous handler is not called; System.exit(10) follows killProcess in
        // case the process is still running.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    public static void onSendErrorReport(final Activity activity, final String errorReport, final String usageScenario, final Runnable continueRunnable) {
        // ThisApp is told about the report before the user answers.
        ThisApp.instance().onSendErrorReport(errorReport);

        UIHelper.showYesNoQuestion(activity,
            ThisApp.instance().unhandledExceptionErrorMsgId(errorReport),
            Rx.r().msg_oops_id(),
            new Runnable() {
                public void run() {
                    String subject = getEmailPrefix() + " Error Report";
                    onSendErrorReportConfirmed(activity, errorReport, subject, usageScenario);
                }
            },
            continueRunnable);
    }

    protected static void onSendErrorReportConfirmed(Activity activity, final String errorReport, String title, String usageScenario) {
        // The subject gets the current date and time in SimpleDateFormat's default locale pattern.
        String subject = title + " " + new SimpleDateFormat().format(new Date());
        // The email body is whatever ThisApp.onSendEmailToServer returns, not the raw report.
        String wherever = ThisApp.instance().onSendEmailToServer(errorReport, subject, usageScenario);

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The rfc822 type asks the chooser for apps that send email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
            new String[]{Rx.about().errorEmails()});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, wherever);
        safedkStartActivity(activity,
            Intent.createChooser(emailIntent, Rx.string(Rx.r().msg_share_error_report_id())));
    }

    public static void onSendUsageScenario(Activity activity) {
        String header = "Please give a few details about the issue you experienced:";
        String errorReport = header + "\n\n\n\n" +
                MightyLog.getDeviceUsageInfo() + "\n\n" +
                Rx.about().diagnosticsText();
        String subject = getEmailPrefix() + " Usage Scenario";
        String usageScenario = MightyLog.getUsageScenario();
        onSendErrorReportConfirmed(activity, errorReport, subject, usageScenario);
    }
    public static void registerUncaughtExceptionHandler() {
        // Skipping a second install keeps defaultUEH from pointing at another instance of this
        // class.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof MightyUncaughtExceptionHandler) {
            // Already set
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new MightyUncaughtExceptionHandler());
    }

    public static void checkForErrorReports(Activity activity, Runnable continueRunnable) {
        checkForErrorReports(activity, continueRunnable, 0);
    }

    public static void checkForErrorReports(final Activity activity, final Runnable continueRunnable, final int delay) {
        final String errorReport = AbsSettingsWrapper.getErrorReport();
        final String usageScenario = AbsSettingsWrapper.getUsageScenarioForErrorReport();
        // With a stored report, continueRunnable is handed to the question dialog and delay is not
        // used; without one, continueRunnable runs after delay milliseconds.
        if (!TextUtils.isEmpty(errorReport)) {
            ThisApp.handler().post(new Runnable() {
                public void run() {
                    onSendErrorReport(activity, errorReport, usageScenario, continueRunnable);
                    // Cleared once the question is requested, so a report is offered a single time
                    // whatever the user picks.
                    AbsSettingsWrapper.clearErrorReport();
                }
            });
        } else if (continueRunnable != null) {
            ThisApp.handler().postDelayed(continueRunnable, delay);
        }
    }


    // -------------------------------------------------------------------------------------------
    // Protected and private

    private static final String REPORT_HEADER = "Please give a few details about the issue you experienced:";

    protected static String getEmailPrefix() {
        return Rx.about().appName() + " " + Rx.about().appVersionFull();
    }

    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent starts nothing after the log line.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
