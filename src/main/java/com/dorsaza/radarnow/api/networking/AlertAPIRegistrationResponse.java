/*
 * Parses the reply to an alert registration request into a FIPS code, a county name and an error
 * text. Only the first line of the reply is read, as a JSON object. A null reply or a parse
 * failure marks the connection as failed.
 */
package com.dorsaza.radarnow.api.networking;

import android.text.TextUtils;

import org.json.JSONObject;

public class AlertAPIRegistrationResponse {
    private boolean isConnectionSuccess = true;

    private String fips;
    private String county;
    private String error;

    public AlertAPIRegistrationResponse(String fromServer) {
        if (fromServer != null) {
            try {
                final String[] split = fromServer.split("\n");
                final JSONObject json = new JSONObject(split[0]);
                // optString yields "" rather than null for a missing key, so a successful parse
                // never leaves these fields null.
                fips = json.optString("fips");
                county = json.optString("countyname");
                error = json.optString("error");
            } catch (Exception e) {
                e.printStackTrace();
                // county is not reset here, so it keeps any value read before the exception.
                fips = null;
                error = null;
                isConnectionSuccess = false;
            }
        } else {
            isConnectionSuccess = false;
        }
    }

    public String fips() {
        return fips;
    }

    public String county() {
        return county;
    }

    public String error() {
        return error;
    }

    public boolean isError() {
        // True only for a non-empty error text; "" from a missing key counts as no error.
        return !TextUtils.isEmpty(error);
    }

    public boolean isConnectionSuccess() {
        return isConnectionSuccess;
    }
}
