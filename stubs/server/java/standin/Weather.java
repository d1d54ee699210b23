/*
 * Builds answers from the station and zip rows of the data: conditions JSON for the asked or
 * nearest station, a tab-separated temperature map, zip look-ups, and api.weather.gov points and
 * hourly forecasts. Conditions give an error when the station row's observation age is over 180
 * minutes. The 36 hourly periods are synthesized: temperature swings 9 F around the station's
 * value and peaks at local hour 15. The chance of precipitation is the storm value at that place
 * and hour times 1.5, capped at 100.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Weather answers: current conditions of the nearest (or the asked) weather station, the
 * temperature map, zip code look-ups and the public forecast API (points, then an hourly forecast
 * computed for the asked place).
 */
final class Weather {
    private Weather() {
    }

    static StandInServer.Response conditions(StandInServer.Request r, Data data) {
        String[] s = r.query.containsKey("station_id") ? data.weatherStation(r.param("station_id", ""))
                : data.nearestWeatherStation(Data.num(r.param("lat", "0")), Data.num(r.param("lng", "0")));
        if (s == null) return StandInServer.Response.text("weather", "{\"error\":\"Unknown station\"}", "application/json");
        long ageMin = s.length > 14 ? Math.round(Data.num(s[14])) : 20;
        if (ageMin > 180)
            return StandInServer.Response.text("weather", "{\"error\":\"No current observation for " + s[0] + "\"}", "application/json");
        double tempF = Data.num(s[6]), dewF = Data.num(s[7]), elevFt = Data.num(s[5]), pressIn = Data.num(s[9]);
        double windMph = Data.num(s[11]), visMi = Data.num(s[12]);
        String obsTime = iso(System.currentTimeMillis() - ageMin * 60000L, "yyyy-MM-dd'T'HH:mm'Z'");
        String temp = imp("Temperature", f(tempF) + " F", f(toC(tempF)) + " C");
        String dew = imp("Dew point", f(dewF) + " F", f(toC(dewF)) + " C");
        String press = imp("Pressure", String.format(Locale.US, "%.2f in", pressIn), f(pressIn * 33.8639) + " mb");
        String hum = "{\"title\":\"Humidity\",\"value\":\"" + s[8] + "%\"}";
        String vis = imp("Visibility", f(visMi) + " mi", f(visMi * 1.609) + " km");
        String wind = "{\"title\":\"Wind\",\"long\":{\"imp\":\"From the " + s[10] + " at " + f(windMph) + " mph\",\"met\":\"From the "
                + s[10] + " at " + f(windMph * 1.609) + " km/h\"},\"short\":{\"imp\":\"" + s[10] + " " + f(windMph)
                + " mph\",\"met\":\"" + s[10] + " " + f(windMph * 1.609) + " km/h\"}}";
        String wx = "{\"title\":\"Weather\",\"value\":\"" + s[13] + "\"}";
        String site = "{\"title\":\"Station\",\"value\":\"" + s[1] + "\"}";
        String elev = imp("Elevation", f(elevFt) + " ft", f(elevFt * 0.3048) + " m");
        String json = "{\"view\":{\"geo\":{\"station_id\":\"" + s[0] + "\",\"elevation\":{\"imp\":\"" + f(elevFt)
                + " ft\",\"met\":\"" + f(elevFt * 0.3048) + " m\"},\"point\":{\"latitude\":\"" + s[3] + "\",\"longitude\":\""
                + s[4] + "\"}},\"header\":{\"site_name\":" + site + ",\"temp\":" + temp + ",\"dewpoint\":" + dew
                + ",\"barometer\":" + press + ",\"relative_humidity\":" + hum + ",\"visibility\":" + vis + ",\"wind\":" + wind
                + ",\"wx_string\":" + wx + ",\"station_id\":{\"title\":\"Station ID\",\"value\":\"" + s[0]
                + "\"},\"observation_time\":{\"title\":\"Observed\",\"value\":\"" + obsTime + "\"}},\"content\":[{\"site\":[{\"site_name\":" + site + "},{\"obs_time\":{\"title\":\"Observed\",\"time\":\""
                + obsTime + "\"}},{\"elev\":" + elev + "},{\"MORE\":[{\"lat\":{\"title\":\"Latitude\",\"value\":\"" + s[3]
                + "\"}},{\"lng\":{\"title\":\"Longitude\",\"value\":\"" + s[4] + "\"}}]}]},{\"report1\":[{\"temp\":" + temp
                + "},{\"dewpoint\":" + dew + "},{\"relative_humidity\":" + hum + "},{\"wind\":{\"title\":\"Wind\",\"imp\":\""
                + s[10] + " " + f(windMph) + " mph\",\"met\":\"" + s[10] + " " + f(windMph * 1.609) + " km/h\"}},{\"barometer\":"
                + press + "},{\"visibility\":" + vis + "},{\"wx_string\":" + wx + "},{\"sunrise\":{\"title\":\"Sunrise\",\"hrmn\":\""
                + iso(todayUtc(11, 45), "yyyy-MM-dd'T'HH:mm:ss'Z'") + "\"}},{\"MORE\":[{\"sunset\":{\"title\":\"Sunset\",\"hrmn\":\""
                + iso(todayUtc(23, 55), "yyyy-MM-dd'T'HH:mm:ss'Z'") + "\"}}]}]}]}}";
        return StandInServer.Response.text("weather", json, "application/json");
    }

    static StandInServer.Response temperatureMap(Data data, int limit) {
        StringBuilder sb = new StringBuilder();
        int zoom = 0;
        for (String[] s : data.weatherStations.subList(0, limit < 0 ? data.weatherStations.size() : Math.min(limit, data.weatherStations.size())))
            sb.append(s[0]).append('\t').append(s[1]).append('\t').append(s[3]).append('\t').append(s[4]).append('\t')
                    .append(s[6]).append('\t').append(zoom++ % 3).append('\n');
        return StandInServer.Response.text("temperature-map", sb.toString(), "text/plain");
    }

    static StandInServer.Response zipCode(StandInServer.Request r, Data data) {
        String zip = r.param("zip", "").trim();
        for (String[] z : data.zipCodes)
            if (z[0].equals(zip)) return StandInServer.Response.text("zipcode", "\t" + z[1] + "\t" + z[2] + "\n", "text/plain");
        return StandInServer.Response.text("zipcode", "Zip code " + zip + " was not found.\t\t\n", "text/plain");
    }

    /** api.weather.gov: /points/lat,lng and /gridpoints/STD/x,y/forecast/hourly. */
    static StandInServer.Response forecast(StandInServer.Request r, Data data) {
        String[] parts = r.path.split("/");
        if (parts.length >= 3 && parts[1].equals("points")) {
            String[] latLng = parts[2].split(",");
            double lat = Data.num(latLng[0]), lng = Data.num(latLng[1]);
            if (lat < 18 || lat > 72 || lng < -180 || lng > -60)
                return new StandInServer.Response("forecast.points", 404,
                        "{\"status\":404,\"title\":\"Data Unavailable For Requested Point\"}".getBytes(), "application/json");
            String[] place = nearestPlace(data, lat, lng);
            String json = "{\"properties\":{\"forecastHourly\":\"https://api.weather.gov/gridpoints/STD/"
                    + Math.round((lng + 180) * 100) + "," + Math.round((lat + 90) * 100) + "/forecast/hourly\","
                    + "\"relativeLocation\":{\"properties\":{\"city\":\"" + place[3] + "\",\"state\":\"" + place[4] + "\"}}}}";
            return StandInServer.Response.text("forecast.points", json, "application/geo+json");
        }
        if (parts.length >= 6 && parts[1].equals("gridpoints")) {
            String[] xy = parts[3].split(",");
            double lng = Data.num(xy[0]) / 100 - 180, lat = Data.num(xy[1]) / 100 - 90;
            String[] station = data.nearestWeatherStation(lat, lng);
            double base = Data.num(station[6]), humidity = Data.num(station[8]), wind = Data.num(station[11]);
            long hour = System.currentTimeMillis() / 3600000L * 3600000L;
            StringBuilder sb = new StringBuilder("{\"properties\":{\"periods\":[");
            for (int i = 0; i < 36; i++) {
                long t = hour + i * 3600000L;
                int localHour = (int) ((t / 3600000L + 24 + Math.round(lng / 15)) % 24);
                long temperature = Math.round(base + 9 * Math.sin(2 * Math.PI * (localHour - 9) / 24.0));
                double storm = Geo.dbz(data, lat, lng, t);
                if (i > 0) sb.append(',');
                sb.append("{\"number\":").append(i + 1).append(",\"startTime\":\"").append(iso(t, "yyyy-MM-dd'T'HH:mm:ssZ"))
                        .append("\",\"temperature\":").append(temperature).append(",\"temperatureUnit\":\"F\"")
                        .append(",\"probabilityOfPrecipitation\":{\"value\":").append(Math.min(100, Math.round(storm * 1.5)))
                        .append("},\"relativeHumidity\":{\"value\":").append(Math.round(humidity + 10 * Math.cos(2 * Math.PI * localHour / 24.0)))
                        .append("},\"windSpeed\":\"").append(Math.round(wind + (i % 5))).append(" mph\",\"windDirection\":\"")
                        .append(station[10]).append("\",\"shortForecast\":\"").append(storm > 30 ? "Showers" : "Partly Cloudy").append("\"}");
            }
            return StandInServer.Response.text("forecast.hourly", sb.append("]}}").toString(), "application/geo+json");
        }
        return StandInServer.Response.notFound();
    }

    private static String[] nearestPlace(Data data, double lat, double lng) {
        String[] best = data.zipCodes.get(0);
        for (String[] z : data.zipCodes)
            if (Geo.distanceKm(lat, lng, Data.num(z[1]), Data.num(z[2])) < Geo.distanceKm(lat, lng, Data.num(best[1]), Data.num(best[2])))
                best = z;
        return best;
    }

    private static String imp(String title, String imp, String met) {
        return "{\"title\":\"" + title + "\",\"imp\":\"" + imp + "\",\"met\":\"" + met + "\"}";
    }

    private static double toC(double f) {
        return (f - 32) * 5 / 9;
    }

    private static String f(double v) {
        return String.valueOf(Math.round(v));
    }

    private static long todayUtc(int hour, int minute) {
        long day = System.currentTimeMillis() / 86400000L * 86400000L;
        return day + hour * 3600000L + minute * 60000L;
    }

    static String iso(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }
}
