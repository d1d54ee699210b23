package com.dorsaza.radarnow;

import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.URLStream;
import com.dorsaza.RadarNowApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ServerBalancer {

    public enum BalancerMode { ROTATE, RANDOM, BEST };

    public static final int BALANCER_COUNT = 10;

    protected static final int BALANCER_MAX = BALANCER_COUNT;
    protected static final int BALANCER_MIN = 1;

    private static int _currentBalancerId = getRandomServerId();
    private BalancerMode _mode;
    private ServerDiagnostics _diagnostics;

    public ServerBalancer() {
        MightyLog.i("Started using server: " + _currentBalancerId);
        _mode =  BalancerMode.RANDOM;
        _diagnostics = new ServerDiagnostics();
    }

    public int balancerId() {

        int result = -1;

        result = SettingsWrapperRadarNow.debugOverrideServerId();
        if (result < 0) {
            if (_mode == BalancerMode.BEST) {
                result = getBestServerId();
            } else if (_mode == BalancerMode.ROTATE) {
                _currentBalancerId++;
                if (_currentBalancerId > BALANCER_MAX) _currentBalancerId = BALANCER_MIN;
                result = _currentBalancerId;
            } else if (_mode == BalancerMode.RANDOM) {
                result = _currentBalancerId;
            } else {
                result = getRandomServerId();
            }
        }
        return result;
    }

    // -- server selection methods

    // generate pseudo-random server ID between 1 and ServerBalancer.BALANCER_COUNT

    private static int getRandomServerId() {
        Random rnd = new Random();
        int rndNo = rnd.nextInt(BALANCER_COUNT);
        return ++rndNo;
    }

    public int getBestServerId() {
        int result = _diagnostics.bestId();
        return result;
    }

    // -- diagnostics

    public String getDiagnosticsText() {
        return _diagnostics.getDiagnosticsText();
    }

    public void refreshDiagnostics(boolean waitForAll) {
        if (_mode == BalancerMode.RANDOM) {
            _currentBalancerId = (_currentBalancerId >= BALANCER_COUNT) ? 1 : _currentBalancerId + 1;
            MightyLog.i("Server Diagnostics: switched to server " + _currentBalancerId);
        }
        if (_mode == BalancerMode.BEST) {
            refreshDiagnosticsForReal(waitForAll);
        }
    }

    // refresh servers diagnostics, but only if they are not already running
    public void refreshDiagnosticsForReal(boolean waitForAll) {
        _diagnostics.refresh();
        CountDownLatch latch;
        try {
            latch = (waitForAll) ? _diagnostics._allReady : _diagnostics._oneReady;
            latch.await(ServerConsts.DIAGNOSTICS_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
        if (_mode == BalancerMode.RANDOM) {
            refreshDiagnostics(waitForAll);
        }
    }

    public void refreshDiagnosticsAndRun(final Runnable runnable) {
        Thread refreshThread = new Thread() {
            @Override
            public void run() {
                super.run();
                if (_mode == BalancerMode.BEST) {
                    RadarNowApp.balancer().refreshDiagnostics(false);
                }
                ThisApp.handler().post(runnable);
            }
        };
        refreshThread.start();
    }

    class ServerDiagnostics {

        private LinkedHashMap<Integer, Long> _serverTimeouts = new LinkedHashMap();
        private int _bestId = -1;

        private CountDownLatch _oneReady;
        private CountDownLatch _allReady;

        public int bestId() {
            int result = -1;
            if (_oneReady == null) refresh();
            try {
                _oneReady.await(ServerConsts.DIAGNOSTICS_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                result = _bestId;
            } catch (InterruptedException e) { }
            if (result < 0) {
                result = getRandomServerId();
            }
            return result;
        }

        public String getDiagnosticsText() {
            if (_allReady == null) refresh();
            try {
                _allReady.await(ServerConsts.DIAGNOSTICS_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) { }
            synchronized (getServerTimeouts()) {
                List<String> lines = new ArrayList<>();
                lines.add("Best server: " + bestId());
                lines.add("Using server: " + balancerId());
                for (int i=0; i<BALANCER_COUNT; i++) {
                    int balancer = i+1;
                    StringBuffer line = new StringBuffer("Server ").append(balancer).append(": ");
                    if (!getServerTimeouts().containsKey(balancer)) {
                        line.append("Failed");
                    } else {
                        line.append(getServerTimeouts().get(balancer));
                        line.append(" ms");
                    }
                    lines.add(line.toString());
                }
                return TextUtils.join("\n", lines);
            }
        }

        public Map<Integer, Long> getServerTimeouts() {
            return _serverTimeouts;
        }

        public synchronized void refresh() {

            if (_allReady != null && _allReady.getCount() > 0) {
                MightyLog.i("Don't start diagnostics: other threads are running: " + _allReady.getCount());
                return;
            }

            MightyLog.i("Start Server Diagnostics");

            synchronized (getServerTimeouts()) {
                getServerTimeouts().clear();
                _bestId = -1;
                _oneReady = new CountDownLatch(1);
                _allReady = new CountDownLatch(BALANCER_COUNT);
            }

            for (int i = 0; i < BALANCER_COUNT; i++) {
                int serverId = i + 1;
                new DiagnosticsThread(serverId).start();
            }
        }

        class DiagnosticsThread extends Thread {

            int _serverId = -1;

            DiagnosticsThread(int serverId) {
                _serverId = serverId;
            }

            @Override
            public void run() {
                super.run();
                String result = null;
                Timing t = new Timing();
                try {
                    String url = String.format(ServerConsts.DIAGNOSTICS_URL, _serverId);
                    result = URLStream.readURLAsString(url);
                } finally {
                    synchronized (getServerTimeouts()) {

                        boolean isGood = !((result == null) || (result.length() <= 4));

                        long duration = t.duration();
                        if (isGood) {
                            getServerTimeouts().put(_serverId, duration);
                            if (getServerTimeouts().size() == 1) {
                                _bestId = _serverId;
                                MightyLog.i("Best server: " + _serverId + ", " + duration + " ms");
                            } else {
                                MightyLog.i("Good server: " + _serverId + ", " + duration + " ms");
                            }
                            _oneReady.countDown();
                            _allReady.countDown();

                        } else {
                            MightyLog.i("Unresponsive server: " + _serverId + ", " + duration + " ms, result = " + result);
                            _allReady.countDown();
                            if ((_allReady.getCount() <= 0)&&(_oneReady.getCount() > 0)) {
                                _oneReady.countDown();
                            }

                        }

                    }
                }
            }
        }
    }
}
