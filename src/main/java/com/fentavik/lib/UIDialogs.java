/*
 * Shows alert dialogs with an OK button. The id and string overloads resolve their text, use the
 * app name as the default title, and pass everything to the four-argument form. That form does
 * nothing under tests, runs an optional callback on OK, and re-renders the shown message as HTML
 * with clickable links when it contains link or line-break tags.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class UIDialogs {

    public static void showMessage(Activity activity, int messageId, int titleId) {
        if (activity == null)
            return;
        // Ids of zero or less give empty strings.
        String message = messageId > 0 ? Rx.string(messageId) : "";
        String title = titleId > 0 ? Rx.string(titleId) : "";
        showMessage(activity, message, title, null);
    }

    public static void showMessage(Activity activity, String message) {
        showMessage(activity, message, 0);
    }

    public static void showMessage(Activity activity, String message, int titleId) {
        if (activity == null)
            return;
        // A title id of zero or less falls back to the app name.
        String title = titleId > 0 ? Rx.string(titleId) : Rx.about().appName();
        showMessage(activity, message, title, null);
    }

    public static void showMessage(Activity activity, String message, String title, final Runnable onOk) {
        // Under tests no dialog is built or shown.
        if (TestHelper.isInTests())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(Rx.r().title_ok_id(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOk != null)
                            onOk.run();
                    }
                });
        // Any exception from showing the dialog or applying HTML is logged and dropped.
        try {
            AlertDialog dlg = builder.show();
            supportHTMLinDialog(dlg, message);
        } catch (Exception ex) {
            MightyLog.i("Error showing message box: " + ex.getMessage());
        }
    }

    protected static void supportHTMLinDialog(AlertDialog alertDialog, String message) {
        // The first matching tag triggers rendering, and the loop breaks, so rendering happens at
        // most once.
        String[] htmlTags = {"<br", "</a>", "<a"};
        for (String tag : htmlTags) {
            if (message.contains(tag)) {
                // Render the message as HTML with clickable links
                String html = message.replace("\n", "<br/>");
                // The dialog's built-in message view; if it is not found, the message stays as
                // plain text.
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(Html.fromHtml(html));
                }
                break;
            }
        }
    }
}
