/*
 * Picks which of five numbered servers (1 to 5) a request should use, according to a mode: rotate
 * through them, keep one chosen at random, or take the one that answered fastest. A non-negative
 * debug setting overrides every mode. The current id is a static field seeded randomly when the
 * class loads, so every instance shares and advances it. The BEST mode relies on
 * ServerDiagnostics, which starts one thread per server to fetch a diagnostics page and times each
 * successful fetch. Two latches let callers wait, for at most 5 seconds each, for the first answer
 * or for all threads to finish.
 */
package com.dorsaza.radarnow.api.networking;

import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.URLStream;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ServerBalancer {

	public enum BalancerMode {
		ROTATE, RANDOM, BEST
	};

	protected static final int BALANCER_MAX = 5;
	protected static final int BALANCER_MIN = 1;

	public static final int BALANCER_COUNT = 5;

	/**
	 * Shared by all instances; nextInt(5) yields 0 to 4, plus 1 gives ids 1 to 5.
	 */
	private static int _currentBalancerId = getRandomServerId();

	private BalancerMode _mode;
	private ServerDiagnostics _diagnostics;

	public ServerBalancer() {
		MightyLog.i("Started using server: " + _currentBalancerId);
		_mode = BalancerMode.RANDOM;
		_diagnostics = new ServerDiagnostics();
	}

	public int balancerId() {
		// A negative value means no override; any value of zero or more is returned unchecked,
		// even outside 1 to 5.
		int debugOverrideServerId = SettingsWrapperRadarNow.debugOverrideServerId();
		if (debugOverrideServerId >= 0) {
			return debugOverrideServerId;
		}
		if (_mode == BalancerMode.BEST) {
			return getBestServerId();
		}
		if (_mode == BalancerMode.ROTATE) {
			// Pre-increment then wrap, so the sequence after 5 is 6, which resets to 1.
			if (++_currentBalancerId > BALANCER_MAX) {
				_currentBalancerId = BALANCER_MIN;
			}
			return _currentBalancerId;
		}
		if (_mode == BalancerMode.RANDOM) {
			return _currentBalancerId;
		}
		return getRandomServerId();
	}

	private static int getRandomServerId() {
		return new Random().nextInt(BALANCER_MAX) + BALANCER_MIN;
	}

	public int getBestServerId() {
		return _diagnostics.bestId();
	}

	public String getDiagnosticsText() {
		return _diagnostics.getDiagnosticsText();
	}

	/**
	 * In RANDOM mode this only steps the shared id cyclically (3 becomes 4, 5 becomes 1) without
	 * measuring anything; only BEST mode starts real probes.
	 */
	public void refreshDiagnostics(boolean checkAllServers) {
		if (_mode == BalancerMode.RANDOM) {
			if (_currentBalancerId < BALANCER_MAX) {
				_currentBalancerId++;
			} else {
				_currentBalancerId = BALANCER_MIN;
			}
			MightyLog.i("Server Diagnostics: switched to server " + _currentBalancerId);
		}
		if (_mode == BalancerMode.BEST) {
			refreshDiagnosticsForReal(checkAllServers);
		}
	}

	/**
	 * If a previous round is still counting down, refresh() returns at once and this waits on that
	 * round's latches. An interruption ends the wait early and is otherwise ignored.
	 */
	public void refreshDiagnosticsForReal(boolean checkAllServers) {
		_diagnostics.refresh();
		try {
			if (checkAllServers) {
				_diagnostics._allReady.await(5000, TimeUnit.MILLISECONDS);
			} else {
				_diagnostics._oneReady.await(5000, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
		}
		if (_mode == BalancerMode.RANDOM) {
			refreshDiagnostics(checkAllServers);
		}
	}

	class ServerDiagnostics {

		/**
		 * Maps server id to the milliseconds a successful fetch took; failed or unfinished servers
		 * are absent. The map also serves as the lock for _bestId and for swapping the latches.
		 */
		private LinkedHashMap<Integer, Long> _serverTimeouts;
		private CountDownLatch _oneReady;
		private CountDownLatch _allReady;
		/**
		 * -1 means no server has answered successfully in the current round.
		 */
		private int _bestId = -1;

		public ServerDiagnostics() {
			_serverTimeouts = new LinkedHashMap<Integer, Long>();
		}

		public int bestId() {
			// Lazily starts the first round of probes, so the first call can block for up to 5
			// seconds.
			if (_oneReady == null) {
				refresh();
			}
			int result = -1;
			try {
				_oneReady.await(5000, TimeUnit.MILLISECONDS);
				result = _bestId;
			} catch (InterruptedException e) {
			}
			// Falls back to a random id when no server succeeded within the wait or the wait was
			// interrupted.
			return result < 0 ? getRandomServerId() : result;
		}

		public String getDiagnosticsText() {
			if (_allReady == null) {
				refresh();
			}
			try {
				_allReady.await(5000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
			synchronized (getServerTimeouts()) {
				List<String> tokens = new ArrayList<String>();
				tokens.add("Best server: " + bestId());
				tokens.add("Using server: " + balancerId());
				StringBuffer sb;
				// Servers are numbered from 1, hence i + 1; a line reads, for example, "Server 3:
				// 120 ms", or "Server 3: Failed" when the id is absent.
				for (int i = 0; i < BALANCER_COUNT; ++i) {
					sb = new StringBuffer("Server ").append(i + 1).append(": ");
					if (!getServerTimeouts().containsKey(i + 1)) {
						sb.append("Failed");
					} else {
						sb.append(getServerTimeouts().get(i + 1));
						sb.append(" ms");
					}
					tokens.add(sb.toString());
				}
				return TextUtils.join("\n", tokens);
			}
		}

		public Map<Integer, Long> getServerTimeouts() {
			return _serverTimeouts;
		}

		public synchronized void refresh() {
			// A count above zero means probe threads from the last round are still running;
			// starting another would replace latches they still count down.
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
			for (int i = 0; i < BALANCER_COUNT; ++i) {
				final DiagnosticsThread t = new DiagnosticsThread(i + 1);
				t.start();
			}
		}

		class DiagnosticsThread extends Thread {
			int _serverId;

			DiagnosticsThread(int serverId) {
				_serverId = serverId;
			}

			@Override
			public void run() {
				super.run();
				Timing t = new Timing();
				String result = null;
				try {
					result = URLStream.readURLAsString(String.format("https://s2.service-one.example/diagnostics.htm", _serverId));
				} finally {
					// Runs on failure too, so the latches are always counted down
					synchronized (getServerTimeouts()) {
						// A body of five or more characters counts as an answer; null or shorter
						// means the server failed.
						boolean success = (result != null && result.length() > 4);
						long timeTaken = t.duration();
						if (success) {
							getServerTimeouts().put(_serverId, timeTaken);
							// The size is 1 right after the first put, so the first server to
							// answer becomes the best one, since it responded soonest.
							if (getServerTimeouts().size() == 1) {
								_bestId = _serverId;
								MightyLog.i("Best server: " + _serverId + ", " + timeTaken + " ms");
							} else {
								MightyLog.i("Good server: " + _serverId + ", " + timeTaken + " ms");
							}
							// _oneReady starts at 1, so later successes count it down with no
							// further effect.
							_oneReady.countDown();
							_allReady.countDown();
						} else {
							MightyLog.i("Unresponsive server: " + _serverId + ", " + timeTaken + " ms, result = " + result);
							_allReady.countDown();
							// When the last thread finishes and none succeeded, this releases
							// waiters on _oneReady instead of leaving them to sit out the full 5
							// seconds.
							if (_allReady.getCount() <= 0 && _oneReady.getCount() > 0) {
								_oneReady.countDown();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The refresh runs on a new thread because it blocks. r is posted to the app handler whether
	 * or not diagnostics ran or finished.
	 */
	public void refreshDiagnosticsAndRun(final Runnable r) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				if (_mode == BalancerMode.BEST) {
					RadarNowApp.balancer().refreshDiagnostics(false);
				}
				ThisApp.handler().post(r);
			}
		}.start();
	}

}
