/*
 * Builds identifiers for usage logs and posts those logs, with the user's message, to a log
 * server, retrying on failure. A post counts as sent only when the server's reply has a valid
 * checksum and its first token is "1".
 */
package com.dorsaza.lib;

import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.SecurityUtils;
import com.fentavik.lib.ServerResult;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.app.RadarNowApp;

import java.util.HashMap;
import java.util.Random;

public class RadarNowServerHelper {
    /**
     * MD5 of the registration id, device id, current time in milliseconds and a random long,
     * concatenated as text; the random part keeps two ids made in the same millisecond apart.
     */
    public static String generateLogEntryId() {
        long unixTime = System.currentTimeMillis();
        Random random = new Random();
        long randomLong = random.nextLong();

        String adid = new RegistrationManager().deviceId();
        return SecurityUtils.md5(RegistrationManager.registrationId() + adid + unixTime + randomLong);
    }

    /**
     * Up to five attempts; after each failure, the fifth included, diagnostics are refreshed
     * before looping. Returns the last attempt's result, so false means all five failed.
     */
    public static boolean postUsageScenario(String logId, String msgText, String title, String log) {
        String fullText = msgText + "\n\nUsage scenario:\n\n" + log;
        boolean result = false;
        for(int i = 0; i < 5; i++) {
            MightyLog.i("postUsageScenario, attempt " + (i + 1) +  " of 5");
            result = postUsageScenarioSingle(logId, fullText, title);
            MightyLog.i("Server response for post logs: " + result);
            if(result == true)
                break;
            RadarNowApp.balancer().refreshDiagnostics(false);
        }
        return result;
    }

    protected static boolean postUsageScenarioSingle(String logId, String logData, String title) {
        HashMap<String, String> nvps = new HashMap<String, String>();
        // Form fields: registration id, device id, log id, title and the full log text.
        nvps.put("rid", RegistrationManager.currentRegistration().registrationId());
        nvps.put("aid", new RegistrationManager().deviceId());
        nvps.put("lid", logId);
        nvps.put("title", title);
        nvps.put("log", logData);
        String url = "https://applog.weather-maker.example/applog.pl";

        String serverResponse = HttpPostToServer.postData(url, nvps);
        PostUsageScenarioResult postLogsResult = new PostUsageScenarioResult(serverResponse);

        MightyLog.dd("debug", "Post result from server: " + serverResponse);
        boolean result = postLogsResult.isValidChecksum() && postLogsResult.isOK();
        MightyLog.i("Sent usage scenario: " + title + ", result: " + result);
        return result;
    }


    static class PostUsageScenarioResult extends ServerResult {
        public PostUsageScenarioResult(String data) {
            super(data);
        }

        public boolean isOK() {
            return TextUtils.equals("1", getToken(0));
        }
    }
}
