/*
 * Shows a one-time announcement dialog on the radar map screen, driven by a JSON string read from
 * remote config under the key "content". checkAndShowDialog parses it with Gson. shouldShowDialog
 * then compares its notification version with the last stored one, and the app's build number with
 * an allowed range. If both pass, the dialog is built and the new version is stored. The dialog
 * shows text, an image or a web page depending on the content type, and the secondary button may
 * open a URL or start a support email. The callback passed to checkAndShowDialog runs only when a
 * shown dialog is dismissed.
 */
package com.dorsaza.lib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fentavik.lib.MightyLog;
import com.safedk.android.utils.Logger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.RemoteNotificationConfigModel;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;

public class RemoteDialogManager {

    private static final String PREF_LAST_NOTIFICATION_VERSION = "last_notification_version";

    /**
     * Host activity that supplies the context for inflation, package info and starting intents,
     * and also handles the contact-support action.
     */
    private com.dorsaza.radarnow.radarmap.RadarMapActivity mActivity;
    /**
     * Replaced on each checkAndShowDialog call and read by the dialog's dismiss listener; when no
     * dialog is shown it is never run.
     */
    private Runnable onDismissCallback;

    public RemoteDialogManager(com.dorsaza.radarnow.radarmap.RadarMapActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Any exception thrown while checking or building the dialog, such as from a null content type
     * or app-version block, is logged here and swallowed, so the caller sees no dialog and no
     * callback.
     */
    public void checkAndShowDialog(Runnable onDismiss) {
        this.onDismissCallback = onDismiss;

        try {
            String configJson = RadarNowApp.app().getRemoteConfigString("content");

            MightyLog.d("RemoteDialogManager: Fetched remote config JSON: " + configJson);

            // A missing or empty remote value means there is no announcement to show.
            if (TextUtils.isEmpty(configJson)) {
                MightyLog.d("RemoteDialogManager: Config JSON is empty");
                return;
            }

            RemoteNotificationConfigModel config = parseConfig(configJson);
            MightyLog.d("RemoteDialogManager: parsed model " + (config != null ? config.toString() : "null"));

            if (config == null) {
                MightyLog.d("RemoteDialogManager: Failed to parse config");
                return;
            }

            // The version is saved only after showDynamicDialog returns, so a failure while
            // building the dialog leaves the old version stored and the same notification is tried
            // again on the next check.
            if (shouldShowDialog(config)) {
                showDynamicDialog(config);
                saveNotificationVersion(config.getNotificationVersion());
            } else {
                MightyLog.d("RemoteDialogManager: shouldShowDialog returned false");
            }
        } catch (Exception e) {
            MightyLog.e("RemoteDialogManager: Exception in checkAndShowDialog: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Gson maps the JSON fields onto the model. Malformed JSON throws and is turned into null
     * here, and Gson also yields null for empty input; the caller treats both as a parse failure.
     */
    private RemoteNotificationConfigModel parseConfig(String configJson) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(configJson, RemoteNotificationConfigModel.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both gates must pass: the notification version must be strictly newer than the stored one,
     * and the installed build number must lie in the inclusive min..max range. Example: stored 3
     * and config 3 skips; config 4 with build 120, min 100 and max 150 shows; the same with build
     * 151 skips.
     */
    private boolean shouldShowDialog(RemoteNotificationConfigModel config) {
        long lastVersion = SettingsWrapperRadarNow.getRemoteConfigLastVersion();

        MightyLog.d("RemoteDialogManager: Last shown version: " + lastVersion + ", current config version: " + config.getNotificationVersion());

        if (config.getNotificationVersion() <= lastVersion) {
            MightyLog.d("RemoteDialogManager: Dialog already shown for this version. Skipping.");
            return false;
        }

        int currentVersionCode = getCurrentAppVersion();

        MightyLog.d("RemoteDialogManager: Current app version: " + currentVersionCode +
                ", Min: " + config.getAppVersion().getMinAppBuildVersion() +
                ", Max: " + config.getAppVersion().getMaxAppBuildVersion());

        boolean versionInRange = currentVersionCode >= config.getAppVersion().getMinAppBuildVersion()
                && currentVersionCode <= config.getAppVersion().getMaxAppBuildVersion();

        if (!versionInRange) {
            MightyLog.d("RemoteDialogManager: App version out of range. Skipping.");
        } else {
            MightyLog.d("RemoteDialogManager: All checks passed. Showing dialog.");
        }

        return versionInRange;
    }

    /**
     * Reads the build number of this app's own package; a failed lookup gives 0, which falls
     * outside any range whose minimum is above 0.
     */
    private int getCurrentAppVersion() {
        try {
            return mActivity.getPackageManager()
                    .getPackageInfo(mActivity.getPackageName(), 0)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void showDynamicDialog(RemoteNotificationConfigModel config) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);

        // Inflated without a parent since the dialog window becomes its container; every view
        // below comes from this layout and is configured before show().
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_remote_notification, null);
        dialogBuilder.setView(view);

        TextView dialogTitle = view.findViewById(R.id.dialog_title);
        TextView dialogBody = view.findViewById(R.id.dialog_body);
        FrameLayout imageContainer = view.findViewById(R.id.image_container);
        ImageView dialogImage = view.findViewById(R.id.dialog_image);
        View imageLoadingIndicator = view.findViewById(R.id.image_loading_indicator);
        FrameLayout webviewContainer = view.findViewById(R.id.webview_container);
        WebView dialogWebview = view.findViewById(R.id.dialog_webview);
        View webviewLoadingIndicator = view.findViewById(R.id.webview_loading_indicator);
        Button primaryButton = view.findViewById(R.id.primary_button);
        Button secondaryButton = view.findViewById(R.id.secondary_button);

        // Set button text
        primaryButton.setText(config.getPrimaryButtonText());

        if (!TextUtils.isEmpty(config.getTitle())) {
            dialogTitle.setVisibility(View.VISIBLE);
            dialogTitle.setText(config.getTitle());
        } else {
            dialogTitle.setVisibility(View.GONE);
        }

        // Lets taps on links in the HTML-rendered body text be followed.
        dialogBody.setMovementMethod(LinkMovementMethod.getInstance());

        // Upper-casing makes the match case-insensitive, so "image" and "Image" both pick the
        // IMAGE branch; each branch decides which of the body, image and web view containers are
        // visible.
        String contentType = config.getContentType().toUpperCase();
        switch (contentType) {
            case "TEXT":
                if (config.getTextContent() != null &&
                        !TextUtils.isEmpty(config.getTextContent().getDescription())) {
                    dialogBody.setVisibility(View.VISIBLE);
                    dialogBody.setText(Html.fromHtml(config.getTextContent().getDescription(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    dialogBody.setVisibility(View.GONE);
                }
                imageContainer.setVisibility(View.GONE);
                webviewContainer.setVisibility(View.GONE);
                break;

            case "IMAGE":
                if (config.getImageContent() != null) {
                    imageContainer.setVisibility(View.VISIBLE);

                    // The spinner shows and the image stays hidden until Picasso reports the
                    // result; on error only the spinner is hidden and the image view stays gone.
                    imageLoadingIndicator.setVisibility(View.VISIBLE);
                    dialogImage.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(config.getImageContent().getImageUrl())) {
                        Picasso.get()
                                .load(config.getImageContent().getImageUrl())
                                .into(dialogImage, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        imageLoadingIndicator.setVisibility(View.GONE);
                                        dialogImage.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        imageLoadingIndicator.setVisibility(View.GONE);
                                        MightyLog.e("RemoteDialogManager: Image load error: " + e.getMessage());
                                    }
                                });
                    }

                    if (!TextUtils.isEmpty(config.getImageContent().getDescription())) {
                        dialogBody.setVisibility(View.VISIBLE);
                        dialogBody.setText(Html.fromHtml(config.getImageContent().getDescription(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        dialogBody.setVisibility(View.GONE);
                    }
                }
                webviewContainer.setVisibility(View.GONE);
                break;

            case "WEBPAGE":
                if (config.getWebpageContent() != null &&
                        !TextUtils.isEmpty(config.getWebpageContent().getUrl())) {
                    dialogBody.setVisibility(View.GONE);
                    imageContainer.setVisibility(View.GONE);
                    webviewContainer.setVisibility(View.VISIBLE);

                    // Built-in pinch zoom without on-screen controls, plus overview mode with a
                    // wide viewport, fit the page to the dialog width; JavaScript is enabled for
                    // the loaded page.
                    WebSettings webSettings = dialogWebview.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setDisplayZoomControls(false);
                    webSettings.setSupportZoom(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setUseWideViewPort(true);

                    // Starts from the smallest scale so overview mode can fit the whole page
                    // width.
                    dialogWebview.setInitialScale(1);

                    // Toggles the web view spinner around each page load; with a client set, links
                    // followed inside the page load in this WebView rather than in another app.
                    dialogWebview.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            MightyLog.d("RemoteDialogManager: WebView loading: " + url);
                            webviewLoadingIndicator.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            MightyLog.d("RemoteDialogManager: WebView loaded: " + url);
                            webviewLoadingIndicator.setVisibility(View.GONE);
                        }
                    });
                    dialogWebview.loadUrl(config.getWebpageContent().getUrl());
                }
                break;

            // Unknown types still show a dialog, with a fixed error text and no title, so the
            // version is recorded and the notification is not shown again.
            default:
                dialogBody.setVisibility(View.VISIBLE);
                dialogBody.setText("Invalid content type");
                dialogTitle.setVisibility(View.GONE);
                imageContainer.setVisibility(View.GONE);
                webviewContainer.setVisibility(View.GONE);
                break;
        }

        if (config.isEnableSecondaryButton()) {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(config.getSecondaryButtonText());
        } else {
            secondaryButton.setVisibility(View.GONE);
        }

        AlertDialog dialog = dialogBuilder.create();
        // A back press or an outside tap can also dismiss the dialog, which still goes through the
        // dismiss listener below.
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own background show
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The primary button only closes the dialog; actions are attached to the secondary button.
        primaryButton.setOnClickListener(v -> dialog.dismiss());

        // The action runs before dismissal, so a started activity opens while the dialog closes
        // behind it.
        secondaryButton.setOnClickListener(v -> {
            handleButtonAction(config.getSecondaryButtonAction(), config);
            dialog.dismiss();
        });

        // Every way of closing the dialog ends here, so the caller's callback runs once per shown
        // dialog.
        dialog.setOnDismissListener(dialogInterface -> {
            if (onDismissCallback != null) {
                onDismissCallback.run();
            }
        });

        AnalyticsHelper.trackRemoteDialogDisplayed();

        dialog.show();
    }

    /**
     * Action names match case-insensitively; empty names and values other than URL and
     * CONTACT_SUPPORT do nothing.
     */
    private void handleButtonAction(String actionType, RemoteNotificationConfigModel config) {
        if (TextUtils.isEmpty(actionType)) return;

        String action = actionType.toUpperCase();

        switch (action) {
            case "URL":
                if (!TextUtils.isEmpty(config.getActionUrl())) {
                    // ACTION_VIEW lets the system choose a handler for the URL; when none exists,
                    // the exception is logged instead of crashing.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getActionUrl()));
                    try {
                        safedkStartActivity(mActivity, intent);
                    } catch (ActivityNotFoundException e) {
                        MightyLog.e("RemoteDialogManager: No activity to open URL: " + e.getMessage());
                    }
                }
                break;

            case "CONTACT_SUPPORT":
                mActivity.onSendContactUsEmail();
                break;
        }
    }

    /**
     * Stored as the last shown version that shouldShowDialog compares against on later checks.
     */
    private void saveNotificationVersion(long version) {
        SettingsWrapperRadarNow.setRemoteConfigLastVersion(version);
    }

    //region SafeDK startActivity Hook
    /**
     * Logs the call through SafeDK, then starts the activity if the intent is not null.
     */
    public static void safedkStartActivity(com.dorsaza.radarnow.radarmap.RadarMapActivity radarMapActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/dorsaza/radarnow/radarmap/RadarMapActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        radarMapActivity.startActivity(intent);
    }
    //endregion
}
