/*
 * Static helpers used across the library: device and package queries, removal of characters
 * outside a fixed allowed set from strings and nested maps, local/UTC time-of-day conversion and
 * date-only arithmetic through SimpleDateFormat, byte-size formatting, recursive file deletion,
 * asset loading and small collection utilities. The methods are largely independent of each other,
 * and those needing a Context take it from App.context() rather than a parameter.
 */
package com.fentavik.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.dorsaza.radarnow.util.appcontext.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;

public class GenericUtils {
    
    static final public String LOCAL_ASSET = "file:///android_asset/";
    
    /**
     * True when the running platform's API level is at least api, e.g. 19 on a level-21 device
     * gives true.
     */
    public static boolean isCompatibleWithApi(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public static boolean isICS() { return true; }
    
    public static boolean isDebugBuild() { return false; }
    
    /**
     * No active network (null info) counts as offline, as does one that exists but is not
     * connected.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)App.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }
    
    public static boolean hasTransparencyBug() {
        return isCompatibleWithApi(19);
    }

    /**
     * Falls back to 0 when the package manager cannot find this package.
     */
    public static int getManifestVersionCode() {
        int version = 0;
        try {
            version = App.context().getPackageManager().getPackageInfo(App.context().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return version;
    }

    /**
     * Falls back to an empty string when the lookup fails.
     */
    public static String getManifestPackageName() {
        String packageName = "";
        try {
            packageName = App.context().getPackageManager().getPackageInfo(App.context().getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return packageName;
    }

    public static Uri getRawResourceUri(String resourceName) {
        return Uri.parse(String.format("android.resource://%s/raw/%s", getManifestPackageName(), resourceName));
    }
    
    /**
     * Replaces every String value with its filtered form and recurses into nested Maps; only
     * existing keys are overwritten, so no keys are added or removed while iterating. Values
     * inside Lists or other types are left untouched.
     */
    public static void sanitizeValue(Map<String, Object> map) {
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof String) {
                value = sanitizeValue((String)value);
                map.put(key, value);
            }
            if (value instanceof Map) {
                sanitizeValue((Map)value);
            }
        }
    }

    public static String sanitizeValue(String value) {
        if (value == null) return value;
        if (allValidChars(value)) return value;
        
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < value.length();  i++) {
            char ch = value.charAt(i);
            if (!isValid(ch)) {
                continue;
            }
            s.append(ch);
        }
        String res = s.toString();
        
        return res;
    }

    public static boolean allValidChars(String value) {
        for (int i = 0; i < value.length();  i++) {
            char ch = value.charAt(i);
            if (!isValid(ch)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Accepts tab, line feed, carriage return and the ranges 0x20–0xD7FF and 0xE000–0xFFFD;
     * surrogate halves are rejected, so any character stored as a surrogate pair is dropped whole.
     */
    static public boolean isValid(char ch) {
        return ch == 0x9 || ch == 0xA || ch == 0xD || (ch >= 0x20 && ch <= 0xD7FF) || (ch >= 0xE000 && ch <= 0xFFFD);
    }
    
    /**
     * Shared parsers for "yyyy-MM-dd HHmm" and "yyyy-MM-dd HH:mm" text; the static block below
     * makes them read the text as UTC rather than the device zone.
     */
    public static final SimpleDateFormat UTC_DATE_PARSER = new SimpleDateFormat("yyyy-MM-dd HHmm");
    public static final SimpleDateFormat UTC_DATE_PARSER2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    static {
        UTC_DATE_PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
        UTC_DATE_PARSER2.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Prefixes today's date in the device zone, parses a 12-hour time such as "3:05 PM" with the
     * default locale's AM/PM markers, and prints it as UTC "HHmm"; in a UTC+2 zone that gives
     * "1305". Parse failures print a stack trace and return null.
     */
    public static String convertLocalTime2UTC(String time) {
        final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        final String datetimeStr = date + " " + time;
        try {
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd h:m a");
            final Date d = df.parse(datetimeStr);
            final SimpleDateFormat utcDateFormat = new SimpleDateFormat("HHmm");
            utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utcDateFormat.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    public static String convertUTC2LocalTime(String time) {
        // Empty or null input gives an empty string without parsing.
        if (TextUtils.isEmpty(time)) return "";
        
        final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Date d;
        try {
            // A 12-character value is read as yyyyMMddHHmm and reshaped to "yyyy-MM-dd HHmm";
            // anything else is taken as an "HHmm" time on today's local date, e.g. "1530" means
            // 15:30 UTC today.
            if(time.length() == 12) {
                d = UTC_DATE_PARSER.parse(time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " " + time.substring(8));
            } else {
                d = UTC_DATE_PARSER.parse(date + " " + time);
            }
        }
        catch(ParseException ex) {
            MightyLog.i("ERROR: Could not parse layer date/time: " + date + " " + time);
            // An unparseable value is logged and replaced by the current time, so the method still
            // returns a formatted value.
            d = new Date();
        }
        return ThisApp.instance().getDateFormat().format(d);
    }

    public static Location getLocation(double latitude, double longitude) {
        // The provider is only a label here; no location service is queried.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
        
    }

    public static String safe(String title) {
        return title == null ? "" : title; 
    }

    /**
     * Divides by display density, e.g. 300 px at density 2.0 gives 150; pointsToPixels multiplies
     * instead.
     */
    public static float pixelsToPoints(float pixels) {
        return pixels
                / App.context().getResources().getDisplayMetrics().density;
    }
    
    public static float pointsToPixels(float points) {
        return points
                * App.context().getResources().getDisplayMetrics().density;
    }

    public static String getStacktrace(Throwable e) {
        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        String s = writer.toString();
        printWriter.close();
        return s;
    }


    public static int getScreenOrientation() {
        WindowManager wm = (WindowManager) App.context().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int orientation = 0;
        // Equal width and height is reported as ORIENTATION_SQUARE; otherwise the longer side
        // decides portrait or landscape.
        if(display.getWidth() == display.getHeight()) orientation = Configuration.ORIENTATION_SQUARE;
        else
          if(display.getWidth() < display.getHeight()) orientation = Configuration.ORIENTATION_PORTRAIT;
          else orientation = Configuration.ORIENTATION_LANDSCAPE;
        return orientation;
    }

    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) App.context().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    public static void sortStringList(List<String> list) {
        // Sorts in place, ignoring case, so "apple" comes before "Banana".
        Collections.sort(list, new Comparator<String>() {
            public int compare(String s1, String s2) {
                if (TextUtils.equals(s1, s2)) return 0;
                if (s1 == null) return 0;
                return s1.compareToIgnoreCase(s2);
            }
        });
    }
    
    /**
     * Shallow copy: the new list holds the same element references.
     */
    static public <T> List<T> copy(List<T> list) {
        List<T> res = new ArrayList<T>();
        res.addAll(list);
        return res;
    }

    public static void addSafe(List<String> pieces, String value) {
        // Null and empty values are skipped, so joined output gets no blank pieces from this
        // method.
        if (TextUtils.isEmpty(value)) return;
        pieces.add(value);
    }
    
    /**
     * One day in milliseconds, 86,400,000, which fits an int before widening to long.
     */
    final static long MS_IN_DAY = 24 * 60 * 60 * 1000;
    public static float daysBetweenDates(Date start, Date end) {
        // Either date missing yields 0.
        if (end == null || start == null) return 0;
        long diff = end.getTime() - start.getTime();
        return diff/MS_IN_DAY;
    }
    
    /**
     * Calendar arithmetic in the default zone, so a field such as Calendar.MONTH rolls over
     * correctly, e.g. adding 1 month to the 31st of a month followed by a 30-day month gives the
     * 30th.
     */
    public static Date addToDate(Date d, int calendarConstant, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(calendarConstant, amount);
        return c.getTime();
    }
    
    public static Date addDaysToDate(Date date, int days) {
        // Adds whole 24-hour spans, then cuts the result back to local midnight through
        // dateFromDateTime.
        long ms = date.getTime() + (long)days * MS_IN_DAY;
        return dateFromDateTime(new Date(ms));
    }

    public static Date dateFromDateTime(Date d) {
        if (d == null) return null;
        // Drops the time of day by printing only yyyy-MM-dd and parsing it back, which gives
        // midnight in the default zone.
        return parseDbDateOnly(formatDbDateOnly(d));
    }

    protected static String formatDbDateOnly(Date d) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(d);
    }

    public static Date parseDbDateOnly(String dateStr) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try {
            // Unparseable text leaves d null, so callers must handle a null result.
            d = df.parse(dateStr);
        } catch (ParseException e) {
        }
        return d;
    }

    public static int getIndexOfStringInArray(int stringsArrayId, String stringValue) {
        String[] a = App.context().getResources().getStringArray(stringsArrayId);
        for (int i = 0; i < a.length; ++i) {
            // Returns the first matching index, or -1 when none matches; a null value matches only
            // a null entry.
            if (TextUtils.equals(a[i], stringValue)) return i;
        }
        return -1;
    }

    public static String getStringFromArray(int arrayId, int index) {
        try {
            // Any failure, such as an unknown id or an index out of range, yields null.
            return App.context().getResources().getStringArray(arrayId)[index];
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Static counter reset by deleteRecursive and bumped by internalDeleteRecursive; it holds the
     * count of the latest call.
     */
    static int result = 0;
    public static int deleteRecursive(File fileOrDirectory) {
        result = 0;
        internalDeleteRecursive(fileOrDirectory);
        return result;
    }

    private static void internalDeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) return;
        // Children go first because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            File[] fd_fileList = fileOrDirectory.listFiles();
            if (fd_fileList != null) {
                for (File child : fd_fileList) {
                    internalDeleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
        // Counts every entry visited whether or not delete succeeded, e.g. a folder with two files
        // gives 3.
        result++;
    }

    public static String formatByteSize(long byteCount) {
        return formatByteSize(byteCount, " ");
    }
    
    public static String formatByteSize(long byteCount, String separator) {
      // Zero and negative counts print as "0" plus the separator and "B".
      if (byteCount <= 0) return "0" + separator + "B";
      final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
      // Number of whole powers of 1024 in the count: 1536 gives log10(1536)/log10(1024) ≈ 1.06,
      // truncated to 1, so 1536/1024 = 1.5 prints as "1.5 KB".
      int digitGroups = (int) (Math.log10(byteCount)/Math.log10(1024));
      return new DecimalFormat("#,##0.#").format(byteCount/Math.pow(1024, digitGroups)) + separator + units[digitGroups];
    }
    
    
    /**
     * Reports true when file's canonical parent is not the root's canonical path, or when
     * resolving paths fails; null arguments give false. E.g. root /data/x and a link /data/x/y
     * resolving to /sdcard/z: the parent /sdcard differs, so true.
     */
    static public boolean isSymbolicDirectoryLink(File root, File file) {
        if (root == null || file == null) return false;
        try {
            return ! root.getCanonicalPath().equals(file.getCanonicalFile().getParent());
        }
        catch(IOException | NoSuchElementException ex) {
            return true;
        }
    }
    
    static public boolean isAssets(String url) {
        return url != null && url.contains(LOCAL_ASSET);
    }

    static public String loadStringFromAssets(String fileName) {
        String r = null;
        if (isAssets(fileName)) {
            fileName = fileName.replace(LOCAL_ASSET, "");
        }
        try {
            final InputStream inputStream = App.context().getAssets().open(fileName);
            try {
                InputStream in_s = inputStream;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                StreamUtils.copy(in_s, baos);
                // Reads the whole asset into memory and decodes it with the platform default
                // charset.
                r = new String(baos.toByteArray());
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, is logged and null is returned.
            MightyLog.i("Could not read asset: " + fileName + ", " + e.getMessage());
        }

        return r;
    }

    static public float distance(Point p1, Point p2) {
        // Euclidean distance, e.g. (0,0) to (3,4) gives 5.
        double d = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
        return (float)d;
    }
    
    /**
     * Keeps list1's elements that also occur in list2, in list1's order and with its duplicates:
     * {a,b,b,c} and {b,c,d} give diff {a}, then {b,b,c}.
     */
    static public String[] intersect(String[] list1, String[] list2) {
        List<String> l1 = Arrays.asList(list1);
        List<String> l2 = Arrays.asList(list2);
        List<String> diff = new ArrayList<String>(l1);
        diff.removeAll(l2);
        List<String> res = new ArrayList<String>(l1); 
        res.removeAll(diff);
        return res.toArray(new String[0]);
    }
    
    /**
     * Needs an accessible no-argument constructor; failures print a trace and return null.
     */
    static public <T> T newInstance(Class<T> cls) {
        T res = null;
        try {
            res = cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return res;
    }
    
    static public int sizeOf(Bitmap picture) {
        // A null bitmap counts as 0 bytes.
        return picture == null ? 0 : picture.getByteCount();
    }
    
    static public String pickFirstNotEmpty(String string1, String string2) {
        return TextUtils.isEmpty(string1) ? string2 : string1;
    }

    static public <T> List<T> asList(Set<T> set) {
        List<T> list = new ArrayList<T>();
        list.addAll(set);
        return list;
    }

    /**
     * Captures the current call stack as text without throwing; its first frame is this method.
     */
    static public String stacktrace() {
        Throwable t = new Throwable();
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
    
    static public String urlEncode(String value) {
        try {
            // Form-style encoding, so a space becomes "+" and "a&b" becomes "a%26b"; if UTF-8 were
            // unavailable the input is returned unchanged.
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static Bitmap.Config getDefaultBitmapConfig() {
        // ARGB_8888 from Honeycomb on, the 16-bit ARGB_4444 on older levels.
        return isCompatibleWithApi(Build.VERSION_CODES.HONEYCOMB) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
    }

    // Offset of the default time zone from GMT in milliseconds, parsed from the "+HH:MM" form
    static public int getTimeDifferenceGMT() {
        // Pattern XXX prints the offset as "+05:30", or "Z" at zero offset, which is too short to
        // parse and leaves the result 0.
        final SimpleDateFormat sdf = new SimpleDateFormat("XXX", Locale.getDefault());
        String finalString = sdf.format(new Date());
        float hours = 0;
        float minutess = 0;

        if (!finalString.isEmpty() && finalString.length() >= 6) {
            // Sign and hours come from the first three characters, minutes from the part after the
            // colon: "+05:30" gives 5 and 30.
            hours = Float.parseFloat(finalString.substring(0, 3));
            String strList = sdf.format(new Date());
            minutess = Float.parseFloat(strList.substring(4));
        }

        int gmtValue = (int)(hours * 60.0f * 60.0f * 1000.0f);
        // Minutes follow the sign of the hours: "+05:30" gives 19,800,000 and "-03:30" gives
        // -10,800,000 - 1,800,000 = -12,600,000.
        if (Integer.compare(gmtValue, 0) < 0) {
            gmtValue -= (int)(minutess * 60.0f * 1000);
        } else {
            gmtValue += (int)(minutess * 60.0f * 1000);
        }
        return gmtValue;
    }

}
