package com.dorsaza.radarnow.api.url;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Tokens of the cloud storage urls.
 */
public class GoogleCloudUtils {

    /**
     * Today's UTC date as yyyyMMdd.
     */
    public static String getDayToken() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }
}
