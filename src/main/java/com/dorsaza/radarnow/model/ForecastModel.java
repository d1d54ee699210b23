package com.dorsaza.radarnow.model;

import com.google.gson.annotations.SerializedName;

/**
 * One period of the hourly forecast ("properties.periods[i]"), read with Gson.
 */
public class ForecastModel {

    @SerializedName("startTime")
    private String startTime;

    /**
     * 1000 marks a missing temperature. Gson keeps this value when the key is absent or null.
     */
    @SerializedName("temperature")
    private int temperature = 1000;

    @SerializedName("probabilityOfPrecipitation")
    private ProbabilityOfPrecipitation probabilityOfPrecipitation;

    @SerializedName("relativeHumidity")
    private RelativeHumidity relativeHumidity;

    /**
     * Text such as "10 mph".
     */
    @SerializedName("windSpeed")
    private String windSpeed;

    /**
     * Compass text such as "SW".
     */
    @SerializedName("windDirection")
    private String windDirection;

    public String getStartTime() {
        return startTime;
    }

    public int getTemperature() {
        return temperature;
    }

    public ProbabilityOfPrecipitation getProbabilityOfPrecipitation() {
        return probabilityOfPrecipitation;
    }

    public RelativeHumidity getRelativeHumidity() {
        return relativeHumidity;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public String getWindDirection() {
        return windDirection;
    }

    /**
     * The value is null when the forecast gives none.
     */
    public static class ProbabilityOfPrecipitation {
        @SerializedName("value")
        private Integer value;

        public Integer getValue() {
            return value;
        }
    }

    /**
     * The value is null when the forecast gives none.
     */
    public static class RelativeHumidity {
        @SerializedName("value")
        private Integer value;

        public Integer getValue() {
            return value;
        }
    }
}
