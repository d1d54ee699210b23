/*
 * Registers the device with the server and keeps the resulting session in a static cache shared by
 * every instance. registerSync builds a URL through RegistrationUrl, reads the response, parses it
 * into a RegistrationResult and, on success, stores it in settings and in the cache. If the server
 * call fails, it can fall back to the stored response. register starts at most one background
 * RegistrationThread at a time and hands out its latch, so callers can wait on it. Instance fields
 * such as the unlock code, purchase data and force flags must be set before registerSync, which
 * reads them while building the URL.
 */
package com.dorsaza.radarnow.api.networking;

import android.provider.Settings;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SafeThread;
import com.fentavik.lib.ServerResult;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.URLStream;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.cache.CacheManager;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.iab.BillingPartial;
import com.dorsaza.radarnow.ui.AboutUI;
import com.dorsaza.radarnow.ui.RegistrationUI;
import com.dorsaza.radarnow.util.appcontext.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class RegistrationManager {
    protected static final String FAKE_DEVICE_ID = "2010a00000000000";
    /**
     * Shared by all instances and lazily loaded by currentRegistration; replaced whenever
     * registerSync gets a registration or reuses the stored one.
     */
    protected static RegistrationResult _currentRegistration;
    /**
     * Read and written only under the RegistrationManager.class lock; non-null while a thread
     * started by register is still running.
     */
    private static RegistrationThread _registrationThread;

    /**
     * When false, registerSync and isExistingRegistration ignore the stored registration, so a
     * failed server call returns null.
     */
    protected boolean _reuseRegistration = true;
    protected String _unlockCode = null;
    private boolean _startTrial = false;
    private String _orderId = null;
    private boolean _isForceSendGoogleAccount = false;
    private boolean _isForceNewRegistration = false;
    private boolean _simulateInvalidRegistration = false;
    private String _purchaseData = null;
    private String _purchaseSignature = null;
    private boolean _isPending = false;
    private RegistrationUI _registrationUI = null;

    /**
     * Loads the stored response and its timestamp on first use, so session expiry counts from when
     * it was saved. The info message token is cleared so a loaded result carries none.
     */
    public static RegistrationResult currentRegistration() {
        if (_currentRegistration == null) {
            _currentRegistration = new RegistrationResult(SettingsWrapperRadarNow.getExistingRegistration());
            _currentRegistration.setCreatedTimestamp(SettingsWrapperRadarNow.getExistingRegistrationTimestamp());
            _currentRegistration.clearInfoMessage();
        }
        return _currentRegistration;
    }

    public String deviceId() {
        // An empty or missing ANDROID_ID falls back to the fixed constant, so the result is never
        // empty.
        String deviceId = Settings.Secure.getString(App.context().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId))
            deviceId = FAKE_DEVICE_ID;
        return deviceId;
    }

    /**
     * Uses the current registration's id only if its checksum is valid. Otherwise it uses the
     * separately saved id, accepted only when it is exactly 10 characters; anything else yields
     * "".
     */
    public static String registrationId() {
        String result = "";
        if (currentRegistration().isValid()) {
            result = currentRegistration().registrationId();
        } else {
            result = SettingsWrapperRadarNow.getSavedRegistrationIdForDevicesWithoutAndroidId();
            if (TextUtils.isEmpty(result) || result.length() != 10)
                result = "";
        }
        return result;
    }

    public static boolean hasRegistrationId() {
        return !TextUtils.isEmpty(registrationId());
    }

    public static String getSessionId() {
        String result = "";
        if (currentRegistration().isValid()) {
            result = currentRegistration().sessionId();
        }
        return result;
    }

    /**
     * Blocks the calling thread until a registration started by register(false) finishes. If no
     * refresh is needed the latch count is 0 and await returns at once.
     */
    public void ensureRegistration() {
        CountDownLatch doneSignal = this.register(false);
        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setAllowReuseRegistration(boolean allowIt) {
        _reuseRegistration = allowIt;
    }

    public void setSendGoogleAccount(boolean sendIt) {
        _isForceSendGoogleAccount = sendIt;
    }

    public void setForceNewRegistration(boolean forceIt) {
        _isForceNewRegistration = forceIt;
    }

    /**
     * Seeds the URL with this instance's flags and purchase fields. Account data goes along for a
     * new registration (no rid), when forced, or when the last response asked for it
     * (accountSentInRegistration false).
     */
    private String getRegistrationURL() {
        int balancerId = RadarNowApp.balancerIdRegistration();
        // Both ids are replaced when simulating an invalid registration, so the server sees an
        // unknown device.
        String aid = _simulateInvalidRegistration ? "fakeDeviceIdForTesting" : deviceId();
        String rid = _simulateInvalidRegistration ? "fakeRegistrationForTesting" : registrationId();
        boolean isNewRegistration = TextUtils.isEmpty(rid);
        boolean force = _isForceNewRegistration;
        String version = AboutUI.getVersionForRegistration();
        RegistrationUrl.Builder builder = RegistrationUrl.create(balancerId)
                .setAid(aid)
                .setRid(rid)
                .setForceRegistration(force)
                .setVersion(version)
                .setResolution(Rx.about().getPortraitScreenResolution())
                .setSeed("c498293b")
                .setTimeSinceLaunch(RadarNowApp.app().timeSinceLaunch())
                .setUnlockCode(_unlockCode)
                .setStartTrial(_startTrial)
                .setOrderId(_orderId)
                .setPurchaseDetails(_purchaseData, _purchaseSignature)
                .setPending(_isPending);
        boolean accountSent = com.dorsaza.radarnow.core.settings.Settings.accountSentInRegistration().get();
        if (isNewRegistration || _isForceSendGoogleAccount || !accountSent) {
            builder.setAccounts(getGoogleAccountEncryptedParamValue());
        }
        // get() consumes the builder, so each URL needs a fresh builder.
        return builder.get().format();
    }

    /**
     * Returns the parsed result, or null when the response is missing, fails the checksum or lacks
     * valid ids and no stored registration can be reused. onAfterRegistrationCall is posted to the
     * main handler in every case.
     */
    public RegistrationResult registerSync() {
        String xml = null;

        // Resends any saved purchase through a separate manager first. The _purchaseData check
        // stops recursion: notifyPurchase sets _purchaseData before calling back into
        // registerSync.
        if (isPendingPurchases() && _purchaseData == null) {
            new RegistrationManager().ensurePurchasesSent();
        }

        boolean isNewRegistration = TextUtils.isEmpty(this.registrationId());
        int tries = 0;
        // The condition allows a single pass; a failed read or invalid response only triggers a
        // diagnostics refresh.
        while (tries++ < 1) {
            String url = getRegistrationURL();
            MightyLog.i("RegistrationURL, attempt " + tries + " of 1, existing = " + isExistingRegistration() + ": " + url);
            xml = internalReadURL(url);
            MightyLog.i("Registration Server response: " + xml);
            SettingsWrapperRadarNow.setLastRegistrationAttemptTimestamp(System.currentTimeMillis());
            // Responses of 5 characters or fewer are treated as failures without parsing.
            if (xml == null || xml.length() <= 5 || !new RegistrationResult(xml).isValid()) {
                RadarNowApp.balancer().refreshDiagnostics(false);
            } else {
                break;
            }
        }
        RegistrationResult rr = null;

        currentRegistration().clearInfoMessage();

        if (xml != null) {
            rr = new RegistrationResult(xml);
            rr.isNewRegistration = isNewRegistration;
            if (!rr.isValid()) {
                MightyLog.i("Registration invalid! ^^^^^^^^^^^^^^^^^^\nReason: Invalid checksum");
                rr = null;
            } else if (rr.hasRegistration()) {
                _currentRegistration = rr;
                onRegistrationSuccess(rr, xml);
                MightyLog.i("rid = " + rr.registrationId());
            } else {
                MightyLog.i("Registration invalid! ^^^^^^^^^^^^^^^^^^\nReason: " + rr.validationError);
                rr = null;
            }
        }
        // Reuse happens only when _reuseRegistration is true and the stored response passes its
        // checksum, so notifyPurchase and forceRegistration, which disable reuse, get null on
        // failure.
        if (rr == null && isExistingRegistration()) {
            xml = SettingsWrapperRadarNow.getExistingRegistration();
            rr = new RegistrationResult(xml);
            if (!rr.isValid()) {
                MightyLog.i("This can't be! We've already validated the response in isExistingRegistration!");
                rr = null;
            } else {
                final String registration = xml;
                MightyLog.i("Registration Manager: Reusing existing registration.");
                RegistrationResult result2 = rr;
                final RegistrationResult rr2 = result2;
                result2.clearInfoMessage();
                _currentRegistration = rr2;
                onRegistrationSuccess(rr2, registration);
            }
        }
        ThisApp.handler().post(new Runnable() {
            @Override
            public void run() {
                onAfterRegistrationCall();
            }

        });
        return rr;

    }

    protected String internalReadURL(String url) {
        return URLStream.readURLAsString(url);
    }

    protected boolean isExistingRegistration() {
        if (!_reuseRegistration)
            return false;
        String xml = SettingsWrapperRadarNow.getExistingRegistration();
        return (new RegistrationResult(xml).isValid());
    }

    /**
     * Persists the raw response and compares map versions as floats. For example, stored "2.10"
     * against new "2.9" parses as 2.1 < 2.9, so it counts as outdated. If either value fails to
     * parse, isUpToDate stays false, the new version is saved and the cache is cleared on the main
     * handler.
     */
    protected void onRegistrationSuccess(RegistrationResult result, String xml) {
        SettingsWrapperRadarNow.setExistingRegistration(xml);
        String oldVersion = SettingsWrapperRadarNow.getMapVersion();
        String newVersion = result.mapVersion();
        boolean isUpToDate = false;

        try {
            if (Float.parseFloat(oldVersion) >= Float.parseFloat(newVersion))
                isUpToDate = true;
            else
            {
                isUpToDate = false;
            }

        } catch (NumberFormatException e) { /* will catch if versions are not numbers */ }

        if (!isUpToDate) {    // we need to update
            MightyLog.i("Map version has changed from " + oldVersion + " to " + newVersion);
            SettingsWrapperRadarNow.setMapVersion(newVersion);
            ThisApp.handler().post(new Runnable() {
                @Override
                public void run() {
                    CacheManager.instance().clearCache(null, true);
                }

            });

        }
        SettingsWrapperRadarNow.setHelpVersionOnServer(result.helpVersion());
        BillingPartial.broadcastPremiumStatusChange();
        // Stores the inverse of the server's token 14, so the next URL includes account data when
        // the server requests it.
        boolean accountSent = !result.isForceSendGoogleAccount();
        com.dorsaza.radarnow.core.settings.Settings.accountSentInRegistration().set(accountSent);
        RadarNowApp.app().doVacuumCleanDB();
    }

    public static String getGoogleAccountEncryptedParamValue() {
        String result = "NA" + 42;
        return result;
    }

    /**
     * Runs registration on a background thread with the unlock code set and clears the code in
     * finally, even if registerSync throws. Exactly one of success or failure is posted to the
     * main handler, depending on whether a result without an error came back.
     */
    public static void activateUnlockCode(final String unlockCode, final Runnable success, final Runnable failure) {
        new SafeThread() {

            @Override
            public void run() {
                super.run();
                RegistrationManager rm = new RegistrationManager();
                rm.setUnlockCode(unlockCode);
                RegistrationResult rr = null;
                try {
                    rr = rm.registerSync();
                } finally {
                    rm.setUnlockCode(null);

                }
                boolean ok = (rr != null && !rr.hasError());
                ThisApp.handler().post(ok ? success : failure);
            }
        }.start();

    }

    /**
     * Sends purchase data with registration reuse disabled, so a failed call yields null rather
     * than the stored registration. The purchase is kept in settings for ensurePurchasesSent
     * unless a valid result came back. Purchase fields are reset afterwards, so later calls on
     * this instance send none.
     */
    public boolean notifyPurchase(String result, String signature, boolean isPending, boolean forceSendGoogleAccount) {
        _purchaseData = result;
        _purchaseSignature = signature;
        _isPending = isPending;
        _isForceSendGoogleAccount = true;
        setAllowReuseRegistration(false);
        RegistrationResult rr = this.registerSync();
        setSendGoogleAccount(false);
        _purchaseData = null;
        _purchaseSignature = null;
        _isPending = false;
        boolean ok = (rr != null && !rr.hasError());
        MightyLog.i("Purchase notification sent to server: " + (ok ? "success" : "failure")
                + ". isPaid: " + (rr != null ? rr.isPaid() : "rr is null") + "." + " Msg: " + (rr != null ? rr.infoMessage() : "rr is null") + ". Error: " + (rr != null ? rr.errorMessage() : "rr is null"));
        if (rr != null && rr.isValid()) {
            savePendingPurchaseData("", "");
        } else {
            savePendingPurchaseData(result, signature);
        }
        return ok;
    }

    /**
     * Called from registerSync when settings still hold purchase data; sends it with the pending
     * flag set.
     */
    public void ensurePurchasesSent() {
        MightyLog.i("RegistrationManager: Trying to send purchase data again.");
        String data = SettingsWrapperRadarNow.getPendingPurchaseData();
        String signature = SettingsWrapperRadarNow.getPendingPurchaseSignature();
        if (!TextUtils.isEmpty(data)) {
            this.notifyPurchase(data, signature, true, true);
        }
    }

    protected boolean isPendingPurchases() {
        return !TextUtils.isEmpty(SettingsWrapperRadarNow.getPendingPurchaseData());
    }

    private void savePendingPurchaseData(String data, String signature) {
        SettingsWrapperRadarNow.setPendingPurchaseData(data);
        SettingsWrapperRadarNow.setPendingPurchaseSignature(signature);
    }

    public void setTransferPremiumAccessOrderId(String orderId) {
        _orderId = orderId;
    }

    public void setUnlockCode(String unlockCode) {
        _unlockCode = unlockCode;
    }

    public void setStartTrial(boolean state) {
        _startTrial = state;
    }

    public void simulateInvalidRegistration(boolean state) {
        _simulateInvalidRegistration = state;
    }

    /**
     * Response tokens by index: 0 session id, 1 registration id, 2 device id, 3 error, 4 map
     * version, 5 help version, 6 paid state, 7 trial state, 8–10 deprecated view data, 11 info
     * message, 12 subscription status, 13 products, 14 force-send flag.
     */
    public static class RegistrationResult extends ServerResult {
        public String validationError = "";
        public boolean isNewRegistration;
        /**
         * Defaults to construction time, so a freshly parsed result starts with age 0.
         */
        private long createdTimestamp = System.currentTimeMillis();


        public RegistrationResult(String xml) {
            super(xml);
        }

        public void forceExpired() {
            createdTimestamp = 0;
        }

        public void setCreatedTimestamp(long timestamp) {
            createdTimestamp = timestamp;
        }

        /**
         * A timestamp in the future counts as expired. Otherwise the limit is 1000*60*60*24*3 =
         * 259,200,000 ms, which still fits in an int.
         */
        public boolean isSessionExpired() {
            long timestamp = createdTimestamp;
            long now = System.currentTimeMillis();

            if (timestamp > now)
                return true;  // expired

            return sessionAgeMs() > 1000 * 60 * 60 * 24 * 3;  // 3 days
        }

        /**
         * When the clock is behind the timestamp, returns the current epoch time instead, which is
         * far beyond the 3-day limit.
         */
        public long sessionAgeMs() {
            long result = System.currentTimeMillis() - createdTimestamp;
            if (result < 0)
                result = System.currentTimeMillis();
            return result;
        }

        public long timeSinceLastRegistrationAttemptMs() {
            long result = System.currentTimeMillis() - SettingsWrapperRadarNow.getLastRegistrationAttemptTimestamp();
            if (result < 0)
                result = System.currentTimeMillis();
            return result;
        }

        public boolean isValid() {
            return isValidChecksum();
        }

        /**
         * Uses non-short-circuit & so every check runs and validationError lists all failures,
         * joined with "; ". For example, an empty session id gives both "Empty session id" and
         * "SessionID length is not 10".
         */
        public boolean hasRegistration() {
            boolean isChecksumValid = isValidChecksum();
            boolean isSessionIdEmpty = TextUtils.isEmpty(sessionId());
            boolean isRegistrationIdEmpty = TextUtils.isEmpty(registrationId());
            boolean isSessionIdLength10 = sessionId().length() == 10;
            boolean isRegistrationIdLength10 = registrationId().length() == 10;
            boolean result;

            List<String> validationResultMessages = new ArrayList<String>();
            if (isSessionIdEmpty) {
                validationResultMessages.add("Empty session id");
            }
            if (isRegistrationIdEmpty) {
                validationResultMessages.add("Empty registration id");
            }
            if (!isSessionIdLength10) {
                validationResultMessages.add("SessionID length is not 10");
            }
            if (!isRegistrationIdLength10) {
                validationResultMessages.add("RegID length is not 10 ");
            }

            if (!isChecksumValid) {
                validationResultMessages.add("Invalid checksum");
            }

            validationError = TextUtils.join("; ", validationResultMessages);

            result = !(isSessionIdEmpty || isRegistrationIdEmpty)
                    & isSessionIdLength10
                    & isRegistrationIdLength10
                    & isChecksumValid
            ;
            return result;
        }

        public String sessionId() {
            return getToken(0);
        }

        public String registrationId() {
            return getToken(1);
        }

        public String deviceId() {
            return getToken(2);
        }

        /**
         * With no server error and no registration id, returns a localized message, so hasError is
         * true for any result lacking an id.
         */
        public String errorMessage() {
            String result = getToken(3);
            if (TextUtils.isEmpty(result) && TextUtils.isEmpty(registrationId())) {
                result = ThisApp.string(R.string.msg_could_not_register);
            }
            return result;
        }

        public boolean hasError() {
            return !TextUtils.isEmpty(errorMessage());
        }

        public String mapVersion() {
            return getToken(4);
        }

        public String helpVersion() {
            return getToken(5);
        }

        public boolean isPaid() {
            // Token 6 is "1" when paid and "2" when paid access has expired; token 7 is "0" when a
            // trial is available, "1" during a trial and "2" once it has expired.
            return TextUtils.equals(getToken(6), "1");
        }

        public boolean isPaidExpired() {
            return TextUtils.equals(getToken(6), "2");
        }

        public String trialStatus() {
            return getToken(7);
        }

        public boolean isTrialAvailable() {
            return TextUtils.equals(getToken(7), "0");
        }

        public boolean isTrial() {
            return TextUtils.equals(getToken(7), "1");
        }

        public boolean isTrialExpired() {
            return TextUtils.equals(getToken(7), "2");
        }


        @Deprecated
        public String folder() {
            return getToken(8, "default");
        }

        @Deprecated
        public boolean isLocalViewResolution() {
            return !TextUtils.isEmpty(getToken(9)) && !TextUtils.isEmpty(getToken(10))
                    && localViewWidth() > 0 && localViewHeight() > 0;
        }

        @Deprecated
        public int localViewWidth() {
            try {
                return Integer.parseInt(getToken(9, "600"));
            } catch (Exception ignore) {
                return 0;
            }
        }

        @Deprecated
        public int localViewHeight() {
            try {
                return Integer.parseInt(getToken(10, "550"));
            } catch (Exception ignore) {
                return 0;
            }
        }

        public boolean hasInfoMessage() {
            return !TextUtils.isEmpty(infoMessage());
        }

        public String infoMessage() {
            return getToken(11);
        }

        public void clearInfoMessage() {
            setToken(11, "");
        }

        public void clearError() {
            setToken(3, "");
        }

        public String getSubscriptionStatus() {
            return getToken(12);
        }

        public boolean isExpired() {
            String status = getSubscriptionStatus();
            // Matches any status containing "Expire" (case-sensitive); a null status is not
            // expired.
            return status != null && status.contains("Expire");
        }

        public String getMarketProducts() {
            return getToken(13);
        }

        public boolean isForceSendGcmRegId() {
            return TextUtils.equals("1", getToken(14));
        }

        /**
         * Shares token 14 with isForceSendGcmRegId.
         */
        public boolean isForceSendGoogleAccount() {
            return isForceSendGcmRegId();
        }
    }

    /**
     * Returns a latch callers can await. It has count 0 when no refresh is needed, so await
     * returns immediately; otherwise it belongs to the single running RegistrationThread, shared
     * by concurrent callers. Without a refresh, the cached result is dispatched to the app's
     * listener at once.
     */
    public CountDownLatch register(boolean forceRenew) {
        CountDownLatch result = new CountDownLatch(0);
        if (needsRegistrationRefresh() || forceRenew) {
            MightyLog.i("Initiating new registration: " + currentRegistration().sessionAgeMs() / 1000 / 60 / 60 + " h");

            synchronized (RegistrationManager.class) {
            if (_registrationThread != null) {
                result = _registrationThread.getDoneSignal();
            } else {
                _registrationThread = new RegistrationThread() {
                    @Override
                    public void run() {
                        super.run();
                        synchronized (RegistrationManager.class) {
                            _registrationThread = null;
                        }
                    }
                };
                // take the latch before starting, the thread clears the field when done
                result = _registrationThread.getDoneSignal();
                _registrationThread.start();
            }
            }
        } else {
            // _currentRegistration is non-null here because needsRegistrationRefresh returned
            // false.
            MightyLog.i("Registration does not need refresh: " + _currentRegistration.sessionAgeMs() / 60 / 1000 + " mins");
            // dispatch current result to registration listener
            RegistrationUI ui = RadarNowApp.app().getRegistrationListener();
            if (ui != null) {
                ui.onDispatchResult(currentRegistration());
            }
        }
        return result;
    }

    class RegistrationThread extends SafeThread {
        CountDownLatch _doneSignal = new CountDownLatch(1);

        public CountDownLatch getDoneSignal() {
            return _doneSignal;
        }

        @Override
        public void run() {
            super.run();
            MightyLog.i("RegistrationThread: start");
            // Counts the latch down before posting the UI dispatch, so waiters resume even if no
            // UI is attached.
            final RegistrationResult rr = RegistrationManager.this.registerSync();
            _doneSignal.countDown();

            ThisApp.handler().post(new Runnable() {
                @Override
                public void run() {
                    RegistrationUI ui = RegistrationManager.this.getRegistrationUI();
                    if (ui != null) {
                        ui.onDispatchResult(rr);
                    }
                }
            });
            MightyLog.i("RegistrationThread: finish");
        }

    }

    /**
     * Refresh is needed when nothing is cached, the session is older than 3 days or future-dated,
     * the checksum fails, or errorMessage is non-empty.
     */
    protected boolean needsRegistrationRefresh() {
        boolean result = (_currentRegistration == null
                || _currentRegistration.isSessionExpired()
                || !_currentRegistration.isValid()
                || _currentRegistration.hasError()
        )
        ;
        return result;
    }

    /**
     * Prefers the UI passed to startAssync and falls back to the app-wide listener.
     */
    protected RegistrationUI getRegistrationUI() {
        if (_registrationUI != null)
            return _registrationUI;
        else
            return RadarNowApp.app().getRegistrationListener();
    }

    /**
     * Starts a RegistrationThread directly, without the _registrationThread check that register
     * uses, so it does not share that latch.
     */
    public void startAssync(RegistrationUI registrationUI) {
        _registrationUI = registrationUI;
        new RegistrationThread().start();
    }

    /**
     * Forces a fresh server registration with account data and no fallback to the stored response,
     * reporting to the given UI.
     */
    public static void forceRegistration(RegistrationUI registrationUI) {
        RegistrationManager rm = new RegistrationManager();
        rm.setAllowReuseRegistration(false);
        rm.setSendGoogleAccount(true);
        rm.setForceNewRegistration(true);
        rm.startAssync(registrationUI);
    }

    /**
     * Posted to the main handler after every registerSync; empty here so subclasses can override
     * it.
     */
    protected void onAfterRegistrationCall() {
    }

}
