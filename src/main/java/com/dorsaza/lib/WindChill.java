package com.dorsaza.lib;

public class WindChill {
    public static double get(double tempF, double windSpeedMPH) {
        //Calculate the wind chill based on the formula: Wind Chill (°F) = 35.74 + 0.6215T - 35.75V0.16 + 0.4275TV0.16
        return 0.6215 * tempF + 35.74 + (tempF * 0.4275 - 35.75) * Math.pow(windSpeedMPH, 0.16);
    }
}
