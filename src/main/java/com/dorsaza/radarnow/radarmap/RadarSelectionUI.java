/*
 * Radar station picker for the map screen. show() builds a MightyMenu whose items open a second
 * menu or editor: favorites, nearest stations, zip code entry, stations sorted by city or by code,
 * or a list of states and then that state's stations. Station menus are filled by
 * populateRadarStations. Picking a station switches the activity to that station's local view,
 * scrolled to its location. The zip code path resolves the location asynchronously and moves the
 * map and the current location to the result.
 */
package com.dorsaza.radarnow.radarmap;

import android.location.Location;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.api.networking.ZipCodeLocation;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.model.RadarStation;
import com.dorsaza.radarnow.ui.AbsActivityPartial;
import com.dorsaza.radarnow.ui.FavoritesUI;

import java.util.ArrayList;
import java.util.List;

public class RadarSelectionUI extends AbsActivityPartial<RadarMapActivity> {

	public RadarSelectionUI(RadarMapActivity activity) {
		super(activity);
	}

	@Override
	public void show() {
        // Items appear in the order added, each running its Runnable when picked; addCancel closes
        // the list.
        MightyMenu menu = new MightyMenu( activity(), R.string.title_pick_radar_station );
        
        menu.addItem(R.string.title_favorites, new Runnable() {
            @Override public void run() {
                new FavoritesUI(activity()).show();
            } });
        menu.addItem( R.string.title_by_distance, new Runnable() {
            @Override public void run() {
                MightyLog.i("UI: Select station by distance");
                onListStationsByDistance();
            } });
        menu.addItem( R.string.title_by_zipcode, new Runnable() {
            @Override public void run() {
                MightyLog.i("UI: Go to zip code");
                onGotoZipCode();
            } });
        menu.addItem( R.string.title_by_city, new Runnable() {
            @Override public void run() {
                MightyLog.i("UI: Select station by city");
                onListStationsByCity();
            } });
        menu.addItem( R.string.title_by_state, new Runnable() {
            @Override public void run() {
                MightyLog.i("UI: Select station by state");
                onListStationsByState();
            } });
        menu.addItem( R.string.title_by_code, new Runnable() {
            @Override public void run() {
                MightyLog.i("UI: Select station by code");
                onListStationsByCode();
            } });

        menu.addCancel();
        
        menu.show();
    }

	public void onGotoZipCode() {
		// A numeric editor preset to the saved zip code; saving passes the entered text to the
		// overload below.
		SimpleTextEditor zipCode = new SimpleTextEditor(activity()) {
			@Override
			public void onSaveNewValue(String value) {
                MightyLog.i("Entered zip code: " + value);
                onGotoZipCode(value);
			}
        };
        zipCode.setTitle(R.string.title_zipcode);
        zipCode.setIsNumeric(true);
        zipCode.setValue(SettingsWrapperRadarNow.getZipcode());
        zipCode.show();
	}

	protected void onGotoZipCode(String zipCode) {
		ZipCodeLocation zipCodeLocation = new ZipCodeLocation(zipCode);
		// On success the map scrolls to the location, which also becomes the app's current
		// location and the overlay's location marker. On error the message is shown under the zip
		// code title.
		zipCodeLocation.requestAssync( new ZipCodeLocation.ZipCodeLocationListener() {
			@Override
			public void onResult(final Location foundLocation) {
				activity().getMapView().scrollToLocation(foundLocation);
				RadarNow.core().currentLocation().set(foundLocation);
				activity().getMapView().getOverlayManager().setCurrentLocationForOverlay(foundLocation);
			}
			@Override
			public void onError(String error) {
				UIHelper.showMessage(activity(), error, Rx.string(R.string.title_zipcode), null);
			}
		} );
	}

    protected void populateRadarStations(MightyMenu menu, List<RadarStation> list) {
        for( final RadarStation radarStation : list ) {
            // One item per station, labelled with its full name. The loop variable is final, so
            // each item keeps its own station.
            menu.addItem( radarStation.getFullName(), 0, new Runnable() {
                @Override public void run() {
                    MightyLog.i("UI: Selected station: " + radarStation.id);
                    activity().switchToLocalViewOfStationAndScrollTo(radarStation, radarStation.location());
                }
            });
        }
    }
	
    protected void onListStationsByDistance() {
        MightyMenu menu = new MightyMenu( activity(), R.string.title_pick_radar_station );

        List<RadarStation> list = getRadarStationsListByDistance();
        // With no nearby stations, the menu offers only Find me, calling onFindMeClick with no
        // view.
        if( list == null || list.size() <= 0 ) {
            menu.addItem( R.string.title_find_me, new Runnable() {
                @Override public void run() {
                    activity().onFindMeClick(null);
                } } );
        } else {
            populateRadarStations(menu, list);
        }

        menu.show();
    }

    private List<RadarStation> getRadarStationsListByDistance() {
        List<RadarStation> stationList = new ArrayList<RadarStation>();
        // Ranks stations by distance from the map's logical center and keeps at most the nearest
        // 20. Example: 25 results means index 20 is removed five times, leaving 20.
        Location centerLocation = activity().getMapView().getLogicalLocation();
        List<RadarStation.RadarStationDistance> stations = RadarNow.core().model().radarStations().getNearestStations( centerLocation ); 
        while( stations.size() > 20 )
            stations.remove(20);
        for( RadarStation.RadarStationDistance s : stations ) {
            stationList.add(s.station);
        }
        
        return stationList;
    }
	
	public void onListStationsByCode() {
		// Sorted by station id.
		List<RadarStation> list = RadarNow.core().model().radarStations().select( RadarStation.sortStationsByIdComparator );
		
		MightyMenu menu = new MightyMenu( activity(), R.string.title_pick_radar_station );
		populateRadarStations(menu, list);
		menu.show();
	}

	public void onListStationsByCity() {
		// Sorted with the name comparator; this list is offered as the by-city choice.
		List<RadarStation> list = RadarNow.core().model().radarStations().select( RadarStation.sortStationsByNameComparator );
		
		MightyMenu menu = new MightyMenu( activity(), R.string.title_pick_radar_station );
		populateRadarStations(menu, list);
		menu.show();
	}
	
    protected void onListStationsByState() {
        MightyMenu menu = new MightyMenu( activity(), R.string.title_pick_state );

        // One item per state; picking a state opens a second menu of its stations.
        for( final String state : RadarNow.core().model().radarStations().states() ) {
            menu.addItem(state, 0, new Runnable() {
                @Override
                public void run() {
                    MightyLog.i("UI: Selected state: " + state);
                    onListStationsByState(state);
                }
            });
        }

        menu.show();
    }

    protected void onListStationsByState(final String state) {
        // Stations are listed in the order selectStationsByState returns them.
        List<RadarStation> list = RadarNow.core().model().radarStations().selectStationsByState(state);
        MightyMenu menu = new MightyMenu( activity(), R.string.title_pick_radar_station );
        populateRadarStations(menu, list);
        menu.show();
    }
	
}
