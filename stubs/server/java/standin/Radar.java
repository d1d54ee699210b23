package standin;

import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Radar answers: the local-view indexes of a station (NOAA overlay list and the backup JSON list),
 * its frames, the Canadian frames, the full-view frame list and the full-view tiles. Every image is
 * drawn from the storm cells for exactly the area and time it is asked for.
 */
final class Radar {
    static final int LOCAL_FRAMES = 8;
    static final long LOCAL_STEP = 5 * 60000L;
    static final int FULL_FRAMES = 8;
    static final long FULL_STEP = 10 * 60000L;
    private static final Pattern STAMP = Pattern.compile("(\\d{8})_?(\\d{4})");

    private Radar() {
    }

    /**
     * The frame times in this stub are the latest five-minute boundary of the server clock and the
     * seven boundaries before it. The live NOAA radar index lists the times of actual scans
     * instead.
     */
    static StandInServer.Response noaaIndex(StandInServer.Request r, Data data) {
        String file = r.path.substring(r.path.lastIndexOf('/') + 1);
        String[] parts = file.split("_");
        String id = parts[0].toUpperCase(Locale.US), product = parts.length > 1 ? parts[1] : "N0R";
        SimpleDateFormat shown = utc("hh:mm a z EEE MMM dd yyyy");
        StringBuilder sb = new StringBuilder();
        long last = System.currentTimeMillis() / LOCAL_STEP * LOCAL_STEP;
        for (int i = LOCAL_FRAMES - 1; i >= 0; i--) {
            long t = last - i * LOCAL_STEP;
            sb.append("t").append(LOCAL_FRAMES - 1 - i).append(" \"").append(shown.format(t)).append("\" ")
                    .append("Overlays/Topo/Short/").append(id).append("_Topo_Short.jpg, ")
                    .append("RadarImg/").append(product).append('/').append(id).append('_').append(utc("yyyyMMdd_HHmm").format(t))
                    .append('_').append(product).append(".gif, ")
                    .append("Overlays/County/Short/").append(id).append("_County_Short.gif, ")
                    .append("Overlays/Rivers/Short/").append(id).append("_Rivers_Short.gif, ")
                    .append("Overlays/Highways/Short/").append(id).append("_Highways_Short.gif\n");
        }
        return StandInServer.Response.text("radar.index", sb.toString(), "text/plain");
    }

    static StandInServer.Response backupIndex(StandInServer.Request r, Data data) {
        String file = r.path.substring(r.path.lastIndexOf('/') + 1, r.path.length() - ".json".length());
        String id = file.substring(file.lastIndexOf('_') + 1).toUpperCase(Locale.US);
        SimpleDateFormat stamp = utc("yyyy-MM-dd HH:mm");
        StringBuilder images = new StringBuilder();
        long last = System.currentTimeMillis() / LOCAL_STEP * LOCAL_STEP;
        for (int i = LOCAL_FRAMES - 1; i >= 0; i--) {
            long t = last - i * LOCAL_STEP;
            if (images.length() > 0) images.append(',');
            images.append("{\"timestamp\":\"").append(stamp.format(t)).append("\",\"url\":\"radarimg/").append(id).append('/')
                    .append(utc("yyyyMMddHHmm").format(t)).append(".png\"}");
        }
        String notice = "";
        for (String line : data.stationStatus.split("\n")) {
            String[] tokens = line.split("\t");
            if (tokens.length > 1 && tokens[0].equalsIgnoreCase(id)) notice = tokens[1];
        }
        String json = "{\"server\":\"https://storage.googleapis.com/storage.radarnow.net/\",\"images\":[" + images
                + "],\"created\":\"" + stamp.format(last) + "\",\"message\":\"" + Alerts.json(notice)
                + "\",\"message_seq\":" + (notice.isEmpty() ? 0 : 1) + "}";
        return StandInServer.Response.text("radar.backup-index", json, "application/json");
    }

    /** radarimg/ID/yyyyMMddHHmm.png or RadarImg/PRODUCT/ID_yyyyMMdd_HHmm_PRODUCT.gif */
    static StandInServer.Response stationImage(StandInServer.Request r, Data data) {
        String[] parts = r.path.split("/");
        String name = parts[parts.length - 1];
        String id = r.path.contains("/radarimg/") ? parts[parts.length - 2] : name.substring(0, name.indexOf('_'));
        double[] b = bounds(data, id);
        if (b == null) return StandInServer.Response.notFound();
        long time = time(name);
        String format = name.endsWith(".gif") ? "gif" : "png";
        // This stub draws a station frame on request for whatever time its name carries, including
        // future times and times never listed in an index. The live image servers return only
        // scans that were actually recorded.
        BufferedImage image = Geo.radarImage(data, 600, 550, b[0], b[1], b[2], b[3], time, false);
        return StandInServer.Response.image("radar.image", Geo.encode(image, format), format);
    }

    static StandInServer.Response canadaImage(StandInServer.Request r, Data data) {
        String[] parts = r.path.split("/");
        String id = parts.length >= 2 ? parts[parts.length - 2] : "";
        double[] b = bounds(data, id);
        if (b == null) return StandInServer.Response.notFound();
        String name = parts[parts.length - 1];
        long time = name.matches("\\d{12}_.*") ? time(name.substring(0, 8) + "_" + name.substring(8, 12))
                : System.currentTimeMillis();
        BufferedImage image = Geo.radarImage(data, 480, 480, b[0], b[1], b[2], b[3], time, false);
        return StandInServer.Response.image("radar.canada", Geo.encode(image, "gif"), "gif");
    }

    static StandInServer.Response fullViewIndex(StandInServer.Request r) {
        long last = System.currentTimeMillis() / FULL_STEP * FULL_STEP;
        StringBuilder sb = new StringBuilder();
        for (int i = FULL_FRAMES - 1; i >= 0; i--) {
            if (sb.length() > 0) sb.append(',');
            sb.append(utc("yyyyMMddHHmm").format(last - i * FULL_STEP));
        }
        return StandInServer.Response.text("fullview.index", sb.toString(), "text/plain");
    }

    /** WMS GetMap (BBOX in EPSG:3857 metres, TIME) or radar.pl?U=token&Z=&X=&Y= */
    static StandInServer.Response fullViewTile(StandInServer.Request r, Data data) {
        double north, west, south, east;
        long time;
        int width = 256, height = 256;
        if (r.query.containsKey("BBOX")) {
            String[] box = r.param("BBOX", "").split(",");
            west = Geo.metresToLng(Data.num(box[0]));
            south = Geo.metresToLat(Data.num(box[1]));
            east = Geo.metresToLng(Data.num(box[2]));
            north = Geo.metresToLat(Data.num(box[3]));
            width = (int) Data.num(r.param("WIDTH", "256"));
            height = (int) Data.num(r.param("HEIGHT", "256"));
            time = parse(utc("yyyy-MM-dd'T'HH:mm"), r.param("TIME", ""));
        } else {
            double[] b = Geo.tileBounds((int) Data.num(r.param("Z", "4")), (int) Data.num(r.param("X", "0")),
                    (int) Data.num(r.param("Y", "0")));
            north = b[0];
            west = b[1];
            south = b[2];
            east = b[3];
            time = parse(utc("yyyyMMddHHmm"), r.param("U", ""));
        }
        BufferedImage image = Geo.radarImage(data, width, height, north, west, south, east, time, true);
        return StandInServer.Response.image("fullview.tile", Geo.encode(image, "png"), "png");
    }

    private static double[] bounds(Data data, String id) {
        double[] b = data.radarStationBounds(id);
        if (b == null && id.length() == 3) b = data.radarStationBounds("K" + id);
        return b;
    }

    private static long time(String name) {
        Matcher m = STAMP.matcher(name);
        return m.find() ? parse(utc("yyyyMMddHHmm"), m.group(1) + m.group(2)) : System.currentTimeMillis();
    }

    private static long parse(SimpleDateFormat format, String text) {
        try {
            return format.parse(text).getTime();
        } catch (ParseException | RuntimeException e) {
            return System.currentTimeMillis();
        }
    }

    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
