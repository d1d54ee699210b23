/*
 * Builds the alerts download URL for one FIPS code through a shared static Builder. create()
 * starts a fresh URL, setFIPS fills the "<FIPS>" placeholder, and get() hands the URL over and
 * clears the builder. Each URL also carries the platform parameter os=A.
 */
package com.dorsaza.radarnow.api.networking;

import com.dorsaza.radarnow.core.consts.ServerConsts;

public class AlertAPIReadAlertsUrl extends UrlFormatter implements ServerConsts {
    /**
     * Shared by all callers; setBuilder replaces it, and create() then runs on the replacement.
     */
    protected static Builder mBuilder = new Builder();

    public static Builder create() {
        return mBuilder.create();
    }

    public AlertAPIReadAlertsUrl() {
        super("https://storage.googleapis.com/storage.weather-service.example/alerts/<FIPS>.json");
        // Platform
        params.put("os", "A");
    }

    public static void setBuilder(Builder builder) {
        mBuilder = builder;
    }

    public static class Builder {
        /**
         * Null until create() runs and null again after get(), so setFIPS only works between those
         * two calls.
         */
        AlertAPIReadAlertsUrl result;

        protected Builder create() {
            result = new AlertAPIReadAlertsUrl();
            return this;
        }

        public Builder setFIPS(String fips) {
            result.addReplacement("<FIPS>", fips);
            return this;
        }

        public AlertAPIReadAlertsUrl get() {
            // The finally clears result after the return value is taken, so a second get() without
            // create() returns null.
            try {
                return result;
            } finally {
                result = null;
            }
        }
    }
}
