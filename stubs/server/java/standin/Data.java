package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The stand-in server's data: its own files in stubs/server/data and the app's radar station lists. */
final class Data {
    final List<String[]> stormCells = new ArrayList<>();
    final List<String[]> weatherStations = new ArrayList<>();
    final List<String[]> counties = new ArrayList<>();
    final List<String[]> alerts = new ArrayList<>();
    final List<String[]> zipCodes = new ArrayList<>();
    final List<String[]> radarStations = new ArrayList<>();
    String stationStatus;
    String weatherHelp;

    static Data load(File dir, File appRaw) {
        Data d = new Data();
        rows(new File(dir, "storm_cells.txt"), d.stormCells);
        rows(new File(dir, "weather_stations.txt"), d.weatherStations);
        rows(new File(dir, "counties.txt"), d.counties);
        rows(new File(dir, "alerts.txt"), d.alerts);
        rows(new File(dir, "zipcodes.txt"), d.zipCodes);
        for (String name : new String[] {"radar_stations", "radar_stations_tdwr", "radar_stations_canada"})
            rows(new File(appRaw, name), d.radarStations);
        List<String[]> status = new ArrayList<>();
        rows(new File(dir, "station_status.txt"), status);
        StringBuilder sb = new StringBuilder();
        for (String[] row : status)
            sb.append(row[0]).append('\t').append(row.length > 1 ? row[1] : "").append('\n');
        d.stationStatus = sb.toString();
        d.weatherHelp = StandInServer.readText(new File(dir, "weather_help.json")).trim();
        return d;
    }

    private static void rows(File file, List<String[]> into) {
        File actual = file;
        if (!actual.exists()) {
            File[] withEnding = file.getParentFile() == null ? null
                    : file.getParentFile().listFiles((f, n) -> n.startsWith(file.getName() + "."));
            if (withEnding == null || withEnding.length == 0) return;
            actual = withEnding[0];
        }
        for (String line : StandInServer.readText(actual).split("\r?\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] tokens = line.split("\t");
            for (int i = 0; i < tokens.length; i++) tokens[i] = tokens[i].trim();
            into.add(tokens);
        }
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The weather station nearest to a point. */
    String[] nearestWeatherStation(double lat, double lng) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] s : weatherStations) {
            double d = Geo.distanceKm(lat, lng, num(s[3]), num(s[4]));
            if (d < bestDistance) {
                bestDistance = d;
                best = s;
            }
        }
        return best;
    }

    String[] weatherStation(String id) {
        for (String[] s : weatherStations)
            if (s[0].equalsIgnoreCase(id)) return s;
        return null;
    }

    /** The county whose bounds hold the point, or null. */
    String[] countyAt(double lat, double lng) {
        for (String[] c : counties)
            if (lat >= num(c[2]) && lat <= num(c[4]) && lng >= num(c[3]) && lng <= num(c[5])) return c;
        return null;
    }

    /** A radar station's image bounds {north, west, south, east} from the app's station lists. */
    double[] radarStationBounds(String id) {
        for (String[] s : radarStations) {
            if (s.length >= 7 && s[0].equalsIgnoreCase(id))
                return new double[] {num(s[3]), num(s[4]), num(s[5]), num(s[6])};
        }
        return null;
    }
}
