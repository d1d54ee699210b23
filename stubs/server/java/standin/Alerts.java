package standin;

import java.util.Base64;

/**
 * The alert API: find_fips.pl finds the county that holds the (scrambled) location, the alert
 * file lists that county's active alerts with their polygons, and fips_alerts.txt (a debug list)
 * counts the alerts of every county.
 */
final class Alerts {
    private Alerts() {
    }

    static StandInServer.Response findFips(StandInServer.Request r, Data data) {
        String fips = "00000", name = "", error = "";
        String location = unscramble(r.param("L", ""));
        if ("R".equals(r.param("act", ""))) {
            error = "";
        } else {
            String[] latLng = location.split("[,;\\s]+");
            if (latLng.length >= 2) {
                String[] county = data.countyAt(Data.num(latLng[0]), Data.num(latLng[1]));
                if (county != null) {
                    fips = county[0];
                    name = county[1];
                }
            } else {
                error = "The location could not be read.";
            }
        }
        String json = "{\"fips\":\"" + fips + "\",\"countyname\":\"" + json(name) + "\",\"error\":\"" + json(error) + "\"}";
        return StandInServer.Response.text("find_fips", json + "\n", "application/json");
    }

    static StandInServer.Response alertFile(StandInServer.Request r, Data data) {
        String file = r.path.substring(r.path.lastIndexOf('/') + 1);
        String fips = file.substring(0, file.length() - ".json".length());
        long now = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder("[");
        for (String[] a : data.alerts) {
            if (!a[0].equals(fips)) continue;
            if (sb.length() > 1) sb.append(',');
            // Each request sets the effective and expiry times afresh, as minute offsets from the
            // current time, so the alerts listed in this stub never lapse. A live alert feed is
            // different: each alert's times are fixed when it is issued.
            long effective = now + (long) Data.num(a[5]) * 60, expires = now + (long) Data.num(a[6]) * 60;
            // The key names the alert's text version; the data holds one version of each alert.
            String key = a[1] + "-1";
            sb.append("{\"data\":{\"id\":\"").append(a[1]).append("\",\"key\":\"").append(key)
                    .append("\",\"mtype\":\"").append(a[4]).append("\",\"event\":\"").append(json(a[2]))
                    .append("\",\"eventcode\":\"").append(a[3]).append("\",\"html\":\"<b>").append(json(a[2]))
                    .append("</b><br/>").append(json(a[8])).append("\",\"polygon\":\"").append(a[7])
                    .append("\",\"sent\":").append(effective).append(",\"effective\":").append(effective)
                    .append(",\"expires\":").append(expires).append(",\"canceled\":0}}");
        }
        return StandInServer.Response.text("alerts", sb.append(']').toString(), "application/json");
    }

    static StandInServer.Response fipsList(Data data) {
        StringBuilder sb = new StringBuilder("[");
        for (String[] c : data.counties) {
            int count = 0;
            for (String[] a : data.alerts) if (a[0].equals(c[0])) count++;
            if (count == 0) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"alerts\":").append(count).append(",\"fips\":\"").append(c[0]).append("\",\"lat\":")
                    .append((Data.num(c[2]) + Data.num(c[4])) / 2).append(",\"lng\":")
                    .append((Data.num(c[3]) + Data.num(c[5])) / 2).append('}');
        }
        return StandInServer.Response.text("fips_alerts", sb.append(']').toString(), "application/json");
    }

    /** Reads back the app's Scrambler encoding (URL-safe Base64 of the UTF-8 text). */
    static String unscramble(String value) {
        try {
            return new String(Base64.getUrlDecoder().decode(value.trim()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
