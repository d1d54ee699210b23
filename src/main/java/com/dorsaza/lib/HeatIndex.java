/*
 * Computes a heat index from a fixed polynomial in temperature and relative humidity, using the
 * well-known regression coefficients that take degrees Fahrenheit and humidity in percent, and
 * rounds the result to one decimal place.
 */
package com.dorsaza.lib;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class HeatIndex {
    public static final String RESULT_FORMAT = "#.#";

    public static double get(double temperature, double relativeHumidity){
        double heatIndex = - 42.379 + 2.04901523 * temperature + 10.14333127 * relativeHumidity - 0.22475541 * temperature
                * relativeHumidity - Math.pow(10, -3) * 6.83783 * temperature * temperature - Math.pow(10, -2)
                * 5.481717 * relativeHumidity * relativeHumidity + Math.pow(10, -3) * 1.22874 * temperature
                * temperature * relativeHumidity + Math.pow(10, -4) * 8.5282 * temperature * relativeHumidity
                * relativeHumidity - Math.pow(10, -6) * 1.99 * temperature * temperature * relativeHumidity * relativeHumidity;

        // Locale.ROOT fixes '.' as the decimal separator so parseDouble can read the text back.
        // HALF_UP turns 90.46 into 90.5, and "#.#" drops a zero tenth, so 91.0 formats as 91.
        DecimalFormat df = new DecimalFormat(RESULT_FORMAT, new DecimalFormatSymbols(Locale.ROOT));
        df.setRoundingMode(RoundingMode.HALF_UP);
        return Double.parseDouble(df.format(heatIndex));
    }
}
