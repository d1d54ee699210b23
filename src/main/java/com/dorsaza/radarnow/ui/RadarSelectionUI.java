/*
 * Builds the radar station picking menus for the map activity and hands each choice back to that
 * activity. show() opens a top menu whose entries lead to global view, favorites, a zip code
 * prompt, or sub-menus listing stations by distance, city, state or code. Every station list is
 * filled by populateRadarStations, so picking any station ends in the activity's switch to a local
 * view of that station. A zip code is resolved asynchronously, and the resulting location both
 * scrolls the map and is stored on the app.
 */
package com.dorsaza.radarnow.ui;

import android.location.Location;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.UIHelper;
import com.dorsaza.RadarNowApp;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.RadarStation;
import com.dorsaza.radarnow.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.ZipCodeLocation;
import com.dorsaza.radarnow.activities.RadarMapActivity;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.layers.AbsMapLayer;

import java.util.ArrayList;
import java.util.List;

public class RadarSelectionUI extends AbsActivityPartial<RadarMapActivity> {
    public RadarSelectionUI(RadarMapActivity activity) {
        super(activity);
    }

    /**
     * Shorthand for the activity's current map layer, which show() and the distance list query.
     */
    public AbsMapLayer map() { return activity().map(); }

    public void show() {
        final MightyMenu menu = new MightyMenu(activity(), R.string.title_pick_radar_station);
        // This entry appears only in debug builds and calls the image supervisor's out-of-memory
        // handling on demand, so that path can be exercised without real memory pressure.
        if(SettingsWrapperRadarNow.isDebug()) {
            menu.addItem("Out of memory", new Runnable() {
                public void run() {
                    ImageSupervisor.instance().outOfMemory();
                }
            });
        }

        // The global view entry is added only when the current map layer allows switching;
        // otherwise the menu opens with favorites.
        if(map().isAllowSwitchingToGlobalView()) {
            menu.addItem(R.string.title_global_view, new Runnable() {
                public void run() {
                    activity().onFullViewClick(null);
                }
            });
        }
        // favorites
        menu.addItem(R.string.title_favorites, new Runnable() {
            public void run() {
                FavoritesUI ui = new FavoritesUI(activity());
                ui.show();
            }
        });

        // radar by distance
        menu.addItem(R.string.title_by_distance, new Runnable() {
            public void run() {
                MightyLog.i("UI: Select station by distance");
                onListStationsByDistance();
            }
        });

        // by zip code
        menu.addItem(R.string.title_by_zipcode, new Runnable() {
            public void run() {
                MightyLog.i("UI: Go to zip code");
                onGotoZipCode();
            }
        });

        // by city
        menu.addItem(R.string.title_by_city, new Runnable() {
            public void run() {
                MightyLog.i("UI: Select station by city");
                onListStationsByCity();
            }
        });

        // by state
        menu.addItem(R.string.title_by_state, new Runnable() {
            public void run() {
                MightyLog.i("UI: Select station by state");
                onListStationsByState();
            }
        });

        // by code
        menu.addItem(R.string.title_by_code, new Runnable() {
            public void run() {
                MightyLog.i("UI: Select station by code");
                onListStationsByCode();
            }
        });

        menu.addCancel();
        menu.show();
    }

    /**
     * Opens a numeric editor prefilled with the saved zip code. The entered value is passed on to
     * onGotoZipCode(String) and is not written back to settings here.
     */
    public void onGotoZipCode() {
        SimpleTextEditor editor = new SimpleTextEditor(activity()) {
            public void onSaveNewValue(final String newValue) {
                MightyLog.i("Entered zip code: "+newValue);
                onGotoZipCode(newValue);
            }
        };
        editor.setTitle(R.string.title_zipcode);
        editor.setNumeric(true);
        editor.setValue(SettingsWrapperRadarNow.getZipcode());
        editor.run();
    }

    /**
     * The lookup is asynchronous, so nothing changes until a callback arrives. On success the map
     * scrolls to the location first, and then the location is stored on the app. On failure the
     * error text is shown in a message titled with the zip code title.
     */
    protected void onGotoZipCode(String zipcode) {
        ZipCodeLocation zcl = new ZipCodeLocation(zipcode);
        zcl.requestAssync(new ZipCodeLocation.ZipCodeLocationListener() {
            public void onResult(Location location) {
                activity().scrollToLocation(location);
                RadarNowApp.app().setLocation(location);
            }
            public void onError(String errorMessage) {
                UIHelper.showMessage(activity(), errorMessage, Rx.string(R.string.title_zipcode), null);
            }
        });
    }

    protected void populateRadarStations(MightyMenu menu, List<RadarStation> list) {
        // The station is captured per row, so each runnable acts on its own station. Picking one
        // logs its id and switches the activity to a local view, passing the station's center
        // location obtained with false.
        for(final RadarStation s : list) {
            menu.addItem(s.getFullName(), new Runnable() {
                public void run() {
                    MightyLog.i("UI: Selected station: "+s.id);
                    activity().onSwitchToLocalViewOfStation(s, s.getCenterLocation(false));
                }
            });
        }
    }

    protected void onListStationsByDistance() {
        final MightyMenu menu = new MightyMenu(activity(), R.string.title_pick_radar_station);
        List<RadarStation> list = map().getRadarStationsListByDistance();
        // A null or empty distance list yields a menu with a single Find me entry instead of
        // stations. That entry hands off to the activity's find-me handler.
        if(list != null && list.size() > 0) {
            populateRadarStations(menu, list);
        } else {
            // Find me
            menu.addItem(R.string.title_find_me, new Runnable() {
                public void run() {
                    activity().onFindMeClick(null);
                }
            });
        }
        menu.show();
    }

    public void onListStationsByCode() {
        final MightyMenu menu = new MightyMenu(activity(), R.string.title_pick_radar_station);
        // Stations are listed in whatever order RadarStation.stations() returns them, with no
        // sorting here.
        List<RadarStation> list = RadarStation.stations();
        populateRadarStations(menu, list);
        menu.show();
    }

    public void onListStationsByCity() {
        final MightyMenu menu = new MightyMenu(activity(), R.string.title_pick_radar_station);
        // Sorting a new copy means sortByCity reorders only this list and never the list that
        // stations() returns.
        List<RadarStation> list = new ArrayList<RadarStation>(RadarStation.stations());
        RadarStation.sortByCity(list);
        populateRadarStations(menu, list);
        menu.show();
    }

    protected void onListStationsByState() {
        final MightyMenu menu = new MightyMenu(activity(), R.string.title_pick_state);
        // State selection takes two levels: this menu lists the states, and each entry opens a
        // second menu with that state's stations.
        for(final String state : RadarStation.states()) {
            menu.addItem(state, new Runnable() {
                public void run() {
                    MightyLog.i("UI: Selected state: "+state);
                    onListStationsByState(state);
                }
            });
        }
        menu.show();
    }

    /**
     * The stations are filtered by state and then handled exactly like the other lists, through
     * populateRadarStations.
     */
    protected void onListStationsByState(String state) {
        final MightyMenu menu = new MightyMenu(activity(), R.string.title_pick_radar_station);
        List<RadarStation> list = RadarStation.stationsByState(state);
        populateRadarStations(menu, list);
        menu.show();
    }
}
