/*
 * Draws 256-pixel tiles for a z/x/y path. Base tiles get a plain land color, a graticule every 5
 * degrees (every 1 degree from zoom 7) and a dot per station. County tiles draw each county's
 * bounding box as a rectangle rather than its real outline. Rows are placed with Mercator
 * latitude.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Base-map tiles (land with a graticule and the weather stations) and county-outline tiles. */
final class Tiles {
    private static final Pattern ZXY = Pattern.compile("/(\\d{1,2})/(\\d+)/(\\d+)(\\.\\w+)*$");

    private Tiles() {
    }

    static StandInServer.Response baseTile(StandInServer.Request r, Data data) {
        Matcher m = ZXY.matcher(r.path);
        if (!m.find()) return null;
        int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
        double[] b = Geo.tileBounds(z, x, y);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEDEAE2));
        g.fillRect(0, 0, 256, 256);
        double step = z >= 7 ? 1 : 5;
        g.setColor(new Color(0xC9C1AE));
        for (double lng = Math.ceil(b[1] / step) * step; lng < b[3]; lng += step) {
            int px = (int) Math.round((lng - b[1]) / (b[3] - b[1]) * 256);
            g.drawLine(px, 0, px, 255);
        }
        for (double lat = Math.ceil(b[2] / step) * step; lat < b[0]; lat += step) {
            int py = py(lat, b);
            g.drawLine(0, py, 255, py);
        }
        g.setColor(new Color(0x6E6A60));
        for (String[] s : data.weatherStations) {
            double lat = Data.num(s[3]), lng = Data.num(s[4]);
            if (lat > b[0] || lat < b[2] || lng < b[1] || lng > b[3]) continue;
            int px = (int) ((lng - b[1]) / (b[3] - b[1]) * 256), py = py(lat, b);
            g.fillOval(px - 2, py - 2, 5, 5);
            if (z >= 7) g.drawString(s[1], px + 4, py + 4);
        }
        g.dispose();
        String format = r.path.endsWith(".jpg") || r.path.endsWith(".jpeg") ? "jpg" : "png";
        return StandInServer.Response.image("tile.base", Geo.encode(image, format), format);
    }

    static StandInServer.Response countyTile(StandInServer.Request r, Data data) {
        Matcher m = ZXY.matcher(r.path);
        if (!m.find()) return StandInServer.Response.notFound();
        double[] b = Geo.tileBounds(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x80, 0x80, 0x80, 0xC0));
        g.setStroke(new BasicStroke(1.5f));
        for (String[] c : data.counties) {
            double south = Data.num(c[2]), west = Data.num(c[3]), north = Data.num(c[4]), east = Data.num(c[5]);
            if (south > b[0] || north < b[2] || east < b[1] || west > b[3]) continue;
            int x0 = (int) ((west - b[1]) / (b[3] - b[1]) * 256), x1 = (int) ((east - b[1]) / (b[3] - b[1]) * 256);
            int y0 = py(north, b), y1 = py(south, b);
            g.drawRect(x0, y0, x1 - x0, y1 - y0);
        }
        g.dispose();
        return StandInServer.Response.image("tile.county", Geo.encode(image, "png"), "png");
    }

    private static int py(double lat, double[] b) {
        double yN = Geo.mercatorY(b[0]), yS = Geo.mercatorY(b[2]);
        return (int) Math.round((yN - Geo.mercatorY(lat)) / (yN - yS) * 256);
    }
}
