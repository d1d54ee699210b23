/*
 * Wraps a raw alerts reply; a null reply marks a failed connection, and any other text is kept
 * unparsed for callers.
 */
package com.dorsaza.radarnow.api.networking;

public class AlertAPIReadAlertsResponse {
    private boolean isConnectionSuccess = true;
    private final String fromServer;

    public AlertAPIReadAlertsResponse(String response) {
        fromServer = response;
        isConnectionSuccess = response != null;
    }

    public boolean isConnectionSuccess() {
        return isConnectionSuccess;
    }

    public String fromServer() {
        return fromServer;
    }
}
