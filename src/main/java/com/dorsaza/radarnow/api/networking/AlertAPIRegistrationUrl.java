/*
 * Builds the alert registration URL with a Builder that collects the device id, push id, app
 * version, location and alert opt-out. Some parameters go into the URL as soon as their setter
 * runs. The removal of an old push id and the scrambled location are added only in get(), so those
 * setters can be called in any order. get() hands the URL over and clears the builder, so each
 * Builder yields one URL.
 */
package com.dorsaza.radarnow.api.networking;

import android.location.Location;
import android.text.TextUtils;

import com.dorsaza.lib.Scrambler;
import com.dorsaza.radarnow.core.consts.ServerConsts;

public class AlertAPIRegistrationUrl extends UrlFormatter implements ServerConsts {
    protected int balancerId;

    public static Builder create(int balancerId) {
        // Always starts from a new Builder, so separate registrations never share state.
        return new Builder().create().setBalancer(balancerId);
    }

    protected AlertAPIRegistrationUrl() {
        super("https://weather-service.example/find_fips.pl");
        // Platform
        params.put("os", "A");
    }

    public static class Builder {
        AlertAPIRegistrationUrl result;
        private boolean isAlertsEnabled = true;
        private String gcmRid;
        private String previousGcmRid;
        private Location location;

        protected Builder create() {
            result = new AlertAPIRegistrationUrl();
            return this;
        }

        public Builder setBalancer(int balancerId) {
            // Fills the "<server>" placeholder with the balancer id in decimal form.
            result.addReplacement("<server>", String.valueOf(balancerId));
            return this;
        }

        public Builder setRid(String deviceId) {
            result.addParam("rid", deviceId);
            return this;
        }

        public Builder setGcmRid(String gcmRid) {
            this.gcmRid = gcmRid;
            result.addParam("gcmrid", gcmRid);
            return this;
        }

        public Builder setPreviousGcmRid(String previousGcmRid) {
            // Sent as gcmrid_delete when it differs from the current push id
            this.previousGcmRid = previousGcmRid;
            return this;
        }

        public Builder setAppver(String appver) {
            result.addParam("appver", appver);
            return this;
        }

        public Builder setLocation(Location location) {
            // Sent scrambled when alerts are enabled
            this.location = location;
            return this;
        }

        public Builder setIsAlertsEnabled(boolean enabled) {
            // Only false changes the URL; true adds nothing, since alerts default to enabled.
            isAlertsEnabled = enabled;

            if (!enabled) {
                result.addParam("act", "R"); //--> Special flag means that the user does not want any notifications
            }
            return this;
        }

        public AlertAPIRegistrationUrl get() {
            // An empty or absent previous id adds nothing. For example, previous "A" with current
            // "B" adds gcmrid_delete=A, while "A" with "A" adds nothing.
            if (!TextUtils.isEmpty(previousGcmRid) && !TextUtils.equals(gcmRid, previousGcmRid)) {
                result.addParam("gcmrid_delete", previousGcmRid);
            }

            if (isAlertsEnabled) {
                // Scrambled location coordinates
                final String L = Scrambler.scramble(location);
                result.addParam("L", L);
            }

            // Clearing result after handing it out makes a later setter or get() on this Builder
            // fail or return null.
            try {
                return result;
            } finally {
                result = null;
            }
        }
    }
}
