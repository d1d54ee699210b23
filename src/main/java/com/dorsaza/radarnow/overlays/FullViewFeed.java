/*
 * Fetches a comma-separated index of tokens in the background and caches the resulting promise.
 * tokens() starts loadTokens on first use and returns the same promise afterwards, even when it
 * resolved to null. loadTokens runs internalLoadOverlayIndex on the app's background queue, splits
 * and trims the reply, and resolves the promise with the list, or with null if no index arrived.
 * The index fetch makes up to ten attempts, rebuilding the URL from the balancer id each time and
 * refreshing balancer diagnostics after each failed reply.
 */
package com.dorsaza.radarnow.overlays;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.URLStream;
import com.dorsaza.radarnow.api.url.FullViewUrls;
import com.dorsaza.radarnow.core.app.RadarNowApp;

import java.util.ArrayList;
import java.util.List;

public class FullViewFeed {

    protected Promise<List<String>> mTokens;

    public Promise<List<String>> tokens() {
        // Calling loadTokens directly starts a new load but does not replace this cached promise.
        if (mTokens == null) mTokens = loadTokens();
        return mTokens;
    }

    public Promise<List<String>> loadTokens() {
        MightyLog.i("FullViewFeed: Start loading Full View tokens.");

        return ThisApp.instance().inBackground(new OperationQueue.BackgroundRunnable<List<String>>("Load Full View overlay index") {
            @Override
            public void internalRun() {
                String index = FullViewFeed.this.internalLoadOverlayIndex();

                List<String> tokens = null;
                if (index != null) {
                    tokens = new ArrayList<>();
                    // Example: the reply "a, b ,c" becomes the list [a, b, c].
                    for (String it: index.split(",")) {
                        tokens.add(it.trim());
                    }
                    MightyLog.i("FullViewFeed: Loaded tokens: " + tokens + " in " + promise().timing());
                }
                promise().set(tokens);
            }
        });
    }

    protected String internalLoadOverlayIndex() {
        Timing time = new Timing();
        String index = null;

        for (int i = 0; i < 10; i++) {
            // Built inside the loop so each attempt uses the balancer id current after the
            // previous refreshDiagnostics call.
            final String indexUrl = FullViewUrls.instance().getIndexUrl(RadarNowApp.balancerId());

            index = URLStream.readURLAsString(indexUrl);

            MightyLog.i("FullViewFeed: Read radar index attempt #" + (i + 1) +
                    ": " + index + "\nurl: " + indexUrl + ", " + time + " ms");

            // Replies of 5 characters or fewer count as failures. If every attempt fails, null is
            // returned, so the frames already shown stay.
            if (index == null || index.length() <= 5) {
                RadarNowApp.balancer().refreshDiagnostics(false);
            } else {
                return index;
            }
        }
        return null;
    }
}
