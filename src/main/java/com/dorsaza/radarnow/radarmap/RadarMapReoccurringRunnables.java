/*
 * Schedules the radar map's repeating tasks on the app's shared Handler: the radar index,
 * temperature and station-failure rereads, alert refresh, frame looping, a debug info panel and
 * travel emulation. Each task extends AbsReoccuringRunnable, which does its work, counts the run
 * and reposts itself after its interval. It keeps itself in _reoccuringRunnables so that onPause
 * can cancel every pending post at once. onRefresh clears overlays and cached data, then reruns
 * the rereads once the cache is cleared. Frame looping is paused while any MightyMenu is open and
 * restored when the last one closes.
 */
package com.dorsaza.radarnow.radarmap;

import android.location.Location;
import android.os.Handler;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.dorsaza.lib.DebugInformer;
import com.dorsaza.lib.LocationProvider;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.alerts.WarningRecord;
import com.dorsaza.radarnow.cache.CacheManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.consts.ClientConsts;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.MapRoute;
import com.dorsaza.radarnow.model.RadarStationList;
import com.dorsaza.radarnow.model.TemperatureMap;
import com.dorsaza.radarnow.overlays.RNMapView;
import com.dorsaza.radarnow.ui.RefreshManager;
import com.dorsaza.radarnow.util.appcontext.App;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class RadarMapReoccurringRunnables implements MightyMenu.OnShowMenuListener {

    public static final int DEBUG_REFRESH_INTERVAL = 500;

    private RadarMapActivity _activity;

    public RadarMapActivity activity() { return _activity; }

    protected RNMapView getMapView() { return activity().getMapView(); }

    public Handler handler() { return ThisApp.handler(); }

    /**
     * Does nothing unless the map view is showing. It also pushes the current _isLooping flag into
     * the controller so the play/pause state on screen matches the looper.
     */
    protected void updateUIControls() {
        if( activity().isMapViewDisplayed() ) {
            activity().updateUIControls();
            activity().ui().controller.isLooping.set(_isLooping);
        }
    }

    public RadarMapReoccurringRunnables(RadarMapActivity activity) {
        _activity = activity;
    }

    /**
     * Tasks started with run() do their work immediately and then schedule the next run.
     * mRereadAlerts is posted with zero delay. _showDebugInfo first waits one interval (500 ms).
     * If autoplay is on, startLooping advances one frame at once.
     */
    public void onResume() {
        _rereadRadarIndex.run();
        startLooping( activity().isAutoplay() );
        _rereadStationFailures.run();
        rereadTemperatureMap();
        mRereadAlerts.postMeNow();
        _showDebugInfo.postMe();
        if( SettingsWrapperRadarNow.isTravelEmulation() ) {
            _travelEmulator2.postMe();
        }
    }
    
    public void rereadTemperatureMap() {
        _rereadTemperatureMap.run();
    }
    
    /**
     * The callbacks are cancelled and the list cleared first; startLooping(false) then removes the
     * looper callback again and refreshes the play state in the UI.
     */
    public void onPause() {
        removeReoccuringRunnablesCallbacks();
        startLooping(false);
	}
    
	public void removeReoccuringRunnablesCallbacks() {
        // Locked on the same list that internalPostMe changes, so a task cannot be added between
        // the cancel loop and clear().
        synchronized (_reoccuringRunnables) {
            for( Runnable r : _reoccuringRunnables )
                handler().removeCallbacks(r);
            
            _reoccuringRunnables.clear();
        }
	}

	/**
	 * Clears cached data and overlays, then reloads them
	 */
    public void onRefresh() {
        RefreshManager.instance().refresh();
	    /*disable all overlays, and even the data!, before reloading radar station*/
        activity().getOverlayManager().clearFrames();
        activity().getOverlayManager().removeTemperaturesOverlay();
        activity().getOverlayManager().removeRadarStationsOverlay();
        activity().getOverlayManager().removeFavoritesOverlay();
        activity().getMapView().postInvalidate();
	    updateUIControls();
	    
	    RadarStationList.stations().refresh();
	    
	    // Runs after the cache is cleared: it restores the stations and favorites overlays and
	    // reruns the rereads. Calling run() on an already scheduled task does not double it,
	    // because internalPostMe cancels the earlier post first.
	    CacheManager.instance().clearCache(new Runnable() {
            @Override public void run() {
                 activity().getOverlayManager().showRadarStations();
                 activity().getOverlayManager().showFavorites();
                _rereadRadarIndex.run();
                _rereadStationFailures.run();
                rereadTemperatureMap();
                activity().getMapView().postInvalidate();
                updateUIControls();
            } 
        }, false );

	    // Deletes every WarningRecord in a background database operation; the alert refresher is
	    // triggered only in then(), after the delete has finished.
	    RadarNowApp.app().inDatabase(new OperationQueue.BackgroundRunnable<Boolean>("Delete all alerts") {
	        @Override protected void internalRun() {
                WarningRecord.deleteAll( App.context(), WarningRecord.class );
            }
	    }).then( new Runnable() {
            @Override public void run() {
                RadarNow.core().alertRefresher().trigger();
            }
	    });
	}

    /**
     * The desired looping state, also pushed to the UI and saved by onShowMenu.
     */
    protected boolean _isLooping = false;
    /**
     * Tasks that currently have a pending post; guarded by synchronizing on the list itself.
     */
    protected List<AbsReoccuringRunnable> _reoccuringRunnables = new ArrayList<AbsReoccuringRunnable>();

    /** 
	 * Reoccuring runnable(task) 
	 */
	abstract class AbsReoccuringRunnable implements Runnable {
	
		/**
		 * Runs completed since the last postMe/postMeNow. run() increments it after internalRun,
		 * so the first run after a post sees 0.
		 */
		int mRunCount = 0;

		/**
		 * Delay in ms between runs; subclasses may override getRefreshInterval instead.
		 */
		long _refreshInterval;

		public AbsReoccuringRunnable( long refreshInterval ) {
			_refreshInterval = refreshInterval;
		}

		protected long getRefreshInterval() {
			return _refreshInterval;
		}
		
		protected abstract void internalRun();
		
		/**
		 * Consulted only after at least one run, so the first post always happens; returning false
		 * ends the chain after the current run.
		 */
		protected boolean isContinueExecution() {
			return true;
		}

	    @Override
	    final public void run() {
			// A finishing activity skips both the work and the repost, so the chain stops by
			// itself.
			if( activity().isFinishing() )
				return;
			
	        /* Perform time-consuming operation */
	        internalRun();
	 
	        mRunCount++;
	        
	        // The interval is read again on every run, so a changed frame loop interval takes
	        // effect on the next frame.
	        internalPostMe( getRefreshInterval() );
	    }
	    
	    protected void internalPostMe(long delay) {
	        // Removing first keeps each task in the list at most once, with at most one pending
	        // callback. After postMe, mRunCount is 0 and the task is always posted. After a run,
	        // mRunCount is 1, and if isContinueExecution is false the task stays out of the list
	        // with nothing pending.
	        synchronized (_reoccuringRunnables) {
				_reoccuringRunnables.remove(this);
				handler().removeCallbacks(this);
				
				/**
				 * Reoccuring update loop
				 */
		        if( mRunCount>0 && !isContinueExecution() ) {
		            return;
		        }
				
	            _reoccuringRunnables.add(this);
		        handler().postDelayed(this, delay);
			}
	    }

	    public void postMe() {
	        mRunCount = 0;
	        internalPostMe( getRefreshInterval() );
	    }

		public void postMeNow() {
			mRunCount = 0;
			internalPostMe(0);
		}

		public int runCount() {
			return mRunCount;
		}
	};
	
	
	
    /**
     * Enabling advances one frame at once and then repeats at the frame loop interval. Disabling
     * only cancels the pending post.
     */
    public void startLooping(boolean enable) {
    	_isLooping = enable;
    	if( enable )
    		_layerLooper.run();
    	else
    		ThisApp.handler().removeCallbacks(_layerLooper);
    	updateUIControls();
    }
    
    /**
     * The constructor's 1000 ms is overridden: each repost uses the overlay manager's current
     * frame loop interval.
     */
    protected AbsReoccuringRunnable _layerLooper = new AbsReoccuringRunnable(1000) {
    	@Override
    	protected long getRefreshInterval() {
    		return getMapView().getOverlayManager().getFrameLoopInterval();
    	}
    	
    	@Override
        public void internalRun() {
    		// While the user scrolls the frame is not advanced, but run() still reposts, so
    		// looping resumes after the scroll.
    		if(getMapView().isScrolling() )
    			return;
    		
    		/* Getting next frame */
    		getMapView().getOverlayManager().gotoNextFrame();
    		activity().updateUIControls();
    	}
    };
    
    /**
     * Auto-stop Looping when menus are open, and restart it after menu activated (if needed)
     */
	boolean _preMenuLooping = false;
    /**
     * Keys are weak, so a menu that is collected without being dismissed drops out of the map.
     */
    WeakHashMap<Object, Boolean> _openMenus = new WeakHashMap<Object, Boolean>();

	@Override
	public void onShowMenu(MightyMenu menu) {
		// Only the first open menu records the looping state. Example: looping on, menu A opens
		// (saved true, stop), then menu B opens (saved value kept). B closes with one left, so
		// nothing happens. A closes, the map is empty and looping restarts.
		if( _openMenus.size() <= 0 ) {
			_preMenuLooping = _isLooping; 
		}

		_openMenus.put(menu, _isLooping);
        startLooping(false);
	}

	@Override
    public void onDismissMenu(MightyMenu menu) {
		// Dismissals of menus that were never recorded are ignored, so they cannot restart
		// looping.
		if(_openMenus.containsKey(menu)) {
			_openMenus.remove(menu); 
			if( _openMenus.size() <= 0 ) {
				startLooping(_preMenuLooping);
			}
		}
	}
	
    
    /**
     * Hourly (60*60*1000 = 3,600,000 ms). It shows the current temperatures at once, then shows
     * them again when the reread completes.
     */
    protected AbsReoccuringRunnable _rereadTemperatureMap = new AbsReoccuringRunnable(60 * 60 * 1000) {
    	@Override public void internalRun() {
    		getMapView().getOverlayManager().showTemperatures();
    		Promise<TemperatureMap.WeatherStationList> temperatureFeed = RadarNow.core().dataLoader().refreshWeatherStations();
    		// A null promise means no reread was started; the overlay keeps its current data.
    		if( temperatureFeed != null )
    			temperatureFeed.then( mRefreshTemperaturesAfterReread );
        }
    };
    protected Runnable mRefreshTemperaturesAfterReread = new Runnable() {
		@Override public void run() {
			getMapView().getOverlayManager().showTemperatures();
		}
	};
	
	/**
	 * Every 60,000 ms. When radar overlays are hidden, the index is not updated but the task still
	 * reposts.
	 */
	protected AbsReoccuringRunnable _rereadRadarIndex = new AbsReoccuringRunnable(60 * 1000) {
		@Override
		public void internalRun() {
			if( activity().mDontShowRadarOverlays )
				return;
			
			MightyLog.i("Refreshing radar index.");
			getMapView().updateIndex();
	        // Posted so the UI update runs after this task returns, on the handler's thread.
	        handler().post(new Runnable() {
				@Override
				public void run() {
		    		updateUIControls();
				}
	        });
		}

		@Override
        protected boolean isContinueExecution() {
			// Non-premium access stops the chain after the first run; premium keeps the
			// once-a-minute reread.
			return RadarNow.core().upgradeManager().accessLevel().isPremium();
        }
	};
	
	/**
	 * Hourly; the map is redrawn once the failure list has been refreshed.
	 */
	protected AbsReoccuringRunnable _rereadStationFailures = new AbsReoccuringRunnable(60 * 60 * 1000) {
		@Override public void internalRun() {
			RadarNow.core().model().radarStations().refreshRadarStationFailures(new Runnable() {
				@Override public void run() {
					getMapView().postInvalidate();
				}
			});
		}
	};
	
	protected AbsReoccuringRunnable mRereadAlerts = new AbsReoccuringRunnable( ClientConsts.REREAD_ALERTS_INTERVAL ) {
		@Override public void internalRun() {
			// The first run after postMeNow always triggers; later runs trigger only while the
			// current FIPS is flagged as having alerts.
			boolean refresh = runCount() <= 0 || Settings.hasAlertsForCurrentFIPS().get();
			MightyLog.i( "Alerts: refresh: [%s, count: %s]", refresh, runCount() );
			if( !refresh )
				return;
			
			RadarNow.core().alertRefresher().trigger();
		}
	};
	
	protected AbsReoccuringRunnable _showDebugInfo = new AbsReoccuringRunnable(DEBUG_REFRESH_INTERVAL) {
		DebugInformer info;
		
		@Override public void internalRun() {
			// Built on the first run: field initializers run before the constructor sets the activity.
			if( info == null ) {
				info = new DebugInformer(activity(), R.id.DebugInfo);
				info.addDebugInfoProvider( new DebugInformer.DebugInfoProvider() {
					@Override public void getInfo(List<String> collector) {
					}
				} );
			}
			info.refresh();
		}
	};

	/**
	 * Each second, when a travel listener exists and its provider is started, it adds the
	 * configured deltas to LocationProvider's debug offsets. It then feeds the listener the app
	 * location shifted by one delta.
	 */
	protected AbsReoccuringRunnable _travelEmulator = new AbsReoccuringRunnable(1000) {
		@Override protected void internalRun() {
			if( activity().driverModeUI.travelLocationListener == null )
				return;
			if( !activity().driverModeUI.travelLocationListener.provider().isStarted() )
				return;

			double dLat = SettingsWrapperRadarNow.debugTravelLat();
			double dLng = SettingsWrapperRadarNow.debugTravelLng();
			
			MightyLog.i("Travel emulator delta: dLat = %s, dLng = %s", dLat, dLng);
			LocationProvider.mDebugDeltaLat += dLat;
			LocationProvider.mDebugDeltaLng += dLng;
			
			// Uses a copy, so shifting it leaves the app's location unchanged.
			Location fakeLocation = new Location( RadarNowApp.app().locationOrDefault() );
			fakeLocation.setLatitude( fakeLocation.getLatitude() + dLat );
			fakeLocation.setLongitude( fakeLocation.getLongitude() + dLng );
			activity().driverModeUI.travelLocationListener.onLocationChanged(fakeLocation);
		}
	};
	
	protected static final int DEFAULT_TRAVEL_EMULATE_INTERVAL = 1000;
	/**
	 * Steps through the demo route one node per interval, feeding each node to the travel listener
	 * and wrapping to the start.
	 */
	protected AbsReoccuringRunnable _travelEmulator2 = new AbsReoccuringRunnable( DEFAULT_TRAVEL_EMULATE_INTERVAL ) {
		private int _currentNode = 0;
		
		@Override protected void internalRun() {
			if( activity().driverModeUI.travelLocationListener == null )
				return;
			if( !activity().driverModeUI.travelLocationListener.provider().isStarted() )
				return;
			
			// A cleared absolute debug location restarts the route at its first node.
			if( LocationProvider.mDebugAbsoluteLocation == null)
				_currentNode = 0;

			MapRoute route = new MapRoute();
			route.readDemoRoute();
			
			// Wraps around: with 5 nodes, after index 4 the counter is 5 and resets to 0.
			if( _currentNode >= route.route().size() )
				_currentNode = 0;

			LocationProvider.mDebugAbsoluteLocation = route.route().get(_currentNode);
			Location newLoc = LocationProvider.mDebugAbsoluteLocation; 

			activity().driverModeUI.travelLocationListener.onLocationChanged(newLoc);
			
			_currentNode++;
		}
	};

	
}
