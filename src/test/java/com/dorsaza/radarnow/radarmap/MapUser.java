package com.dorsaza.radarnow.radarmap;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.testing.Flow;
import com.dorsaza.radarnow.testing.Screens;

import org.osmdroid.util.GeoPoint;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-side steps on the map screen: opens it past the splash as a returning user (help page and
 * tour already seen), taps and long-taps the map with touch events, and picks items of the menus
 * it shows, as a user would.
 */
final class MapUser {
    /** Where the next open() starts, and whether with debug mode on; both reset by it. */
    static double[] home = {35, -90};
    static boolean debug = false;

    private MapUser() {
    }

    /**
     * Starts the app from StartupActivity, as the launcher does, and waits past the splash. The
     * app keeps its state in statics across the tests of a class, so the settings the tests
     * change are put back first: controls shown, no debug, no travel mode, the default place.
     */
    static RadarMapActivity open() throws Exception {
        Settings.isShowHelpOnStartup().set(false);
        SettingsWrapperRadarNow.setAppTourViewed(true);
        SettingsWrapperRadarNow.setIsShowMapControls(true);
        SettingsWrapperRadarNow.setDriverMode(false);
        if (!debug)
            SettingsWrapperRadarNow.setIsDebug(false);
        debug = false;
        Location place = new Location("test");
        place.setLatitude(home[0]);
        place.setLongitude(home[1]);
        home = new double[] {35, -90};
        RadarNow.core().currentLocation().set(place);
        RadarMapActivity map = Flow.startMap();
        Screens.run(1500);
        return map;
    }

    /** Lets the screen draw a few frames while time passes, so map animations run to their end. */
    static void settle(RadarMapActivity map) throws Exception {
        View root = map.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 6; i++) {
            Screens.run(300);
            root.draw(new Canvas(frame));
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The point in the map view where this place is drawn. */
    static Point where(RadarMapActivity map, GeoPoint place) {
        Point p = map.getMapView().getProjection().toPixels(place, null);
        Rect screen = map.getMapView().getScreenRect(null);
        return new Point(p.x - screen.left, p.y - screen.top);
    }

    /** A finger down and up on the map, then the wait that tells it from a double tap. */
    static void tap(RadarMapActivity map, Point at) throws Exception {
        touch(map, at, 50);
        Screens.run(600);
    }

    /** A finger held down on the map until the long press is taken. */
    static void longTap(RadarMapActivity map, Point at) throws Exception {
        touch(map, at, 1000);
        Screens.run(600);
    }

    private static void touch(RadarMapActivity map, Point at, long holdMillis) {
        View view = map.getMapView();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        idle(holdMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The items of the open menu. */
    static String items() {
        AlertDialog menu = dialog();
        if (menu == null || !menu.isShowing() || menu.getListView() == null)
            return "no menu";
        return Arrays.toString(shadowOf(menu).getItems());
    }

    static String item(int index) {
        return shadowOf(dialog()).getItems()[index].toString();
    }

    /** Picks the item of the open menu whose text starts with the given text. */
    static void pick(String item) throws Exception {
        for (int i = 0; i < 20 && (dialog() == null || !dialog().isShowing()); i++)
            Screens.run(250);
        AlertDialog menu = dialog();
        CharSequence[] items = menu != null && menu.isShowing() && menu.getListView() != null ? shadowOf(menu).getItems() : null;
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].toString().startsWith(item)) {
                shadowOf(menu).clickOnItem(i);
                Screens.run(300);
                return;
            }
        }
        throw new AssertionError("No menu item [" + item + "] in " + items());
    }

    static void pick(int item) throws Exception {
        pick(RuntimeEnvironment.getApplication().getString(item));
    }

    /** Types into the open one-field editor and presses OK. */
    static void type(String text) throws Exception {
        AlertDialog editor = dialog();
        ((EditText) editor.findViewById(R.id.EditTextField)).setText(text);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.run(300);
    }

    /** The message of the open message dialog, or "" when none is shown. */
    static String message() {
        AlertDialog dialog = dialog();
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
