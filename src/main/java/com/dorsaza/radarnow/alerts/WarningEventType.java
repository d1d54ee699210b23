/*
 * Loads warning event types from the raw warning_types resource into a static list when the class
 * initializes, and maps each type's color word to a display color and a sort priority. The color
 * constants are read from app resources at class load, so App.context() must be ready before first
 * use. Lookups scan the list by code.
 */
package com.dorsaza.radarnow.alerts;

import android.graphics.Color;
import android.text.TextUtils;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.util.appcontext.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WarningEventType {
    public static final int COLOR_RED    = App.context().getResources().getColor(R.color.alert_red);
    public static final int COLOR_ORANGE = App.context().getResources().getColor(R.color.alert_orange);
    public static final int COLOR_YELLOW = App.context().getResources().getColor(R.color.alert_yellow);
    public static final int COLOR_GREY   = App.context().getResources().getColor(R.color.alert_grey);

    public static final String RED    = "RED";
    public static final String ORANGE = "ORANGE";
    public static final String YELLOW = "YELLOW";
    public static final String OTHER  = "OTHER";

    // regexp matching one "name : code - color - sound" line of the warning types resource
    public static final String WARNING_EVENT_PARSE_PATTERN = "\\s*(.*?)\\s*:\\s*(.*?)\\s*\\-\\s*(.*?)\\s*-\\s*(.*?)\\s*$";
    private String name; // eg - Flood
    private String code; // eg - FLOOD
    private String color;
    private String defaultSound;

    public static final List<WarningEventType> EVENT_TYPES = new ArrayList<WarningEventType>();
    static {
        init();
    }
    /**
     * Load all of the warning types data into memory
     */
    public static void init() {
        // Entries are appended in file order, and lines that do not match are skipped. A read
        // error keeps the entries read so far.
        Pattern p = Pattern.compile(WARNING_EVENT_PARSE_PATTERN);
        final InputStream in;
        BufferedReader bufferedReader;
        in = App.context().getResources().openRawResource(R.raw.warning_types);
            bufferedReader = new BufferedReader(new InputStreamReader(in));
        String line;
        try {
            while ((line = bufferedReader.readLine())!=null) {
                Matcher m = p.matcher(line);
                while (m.find()) {
                    EVENT_TYPES.add(new WarningEventType(
                            m.group(1),
                            m.group(2),
                            m.group(3),
                            m.group(4)
                    ));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private WarningEventType( String name, String code, String color, String defaultSound) {
        this.name = name;
        this.code = code;
        this.color = color;
        this.defaultSound = defaultSound;
    }
    /**
     * Linear scan that returns the first entry with an equal code, or null. A null code finds
     * nothing, since parsed codes are never null.
     */
    public static WarningEventType findByCode(String code) {
        for (WarningEventType warningEventType : EVENT_TYPES) {
            if (TextUtils.equals(warningEventType.getCode(),code)) {
                return warningEventType;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }
    public String getCode() {
        return code;
    }
    public String getColor() {
        return color;
    }
    public String getDefaultSound() {
        return defaultSound;
    }
    /**
     * Matching is exact and case-sensitive, so "red" or any other word gives black rather than
     * COLOR_GREY.
     */
    public int getColorRGB() {
        if(RED.equals(color)) {
            return COLOR_RED;
        } else if (ORANGE.equals(color)) {
            return COLOR_ORANGE;
        } else if (YELLOW.equals(color)) {
            return COLOR_YELLOW;
        } else {
            return Color.BLACK;
        }
    }

    /**
     * Lower numbers sort first: RED is 1, ORANGE 2, YELLOW 3 and anything else 9.
     */
    public int getPriority() {
        if(RED.equals(color)) {
            return 1;
        } else if (ORANGE.equals(color)) {
            return 2;
        } else if (YELLOW.equals(color)) {
            return 3;
        } else {
            return 9;
        }
    }
}
