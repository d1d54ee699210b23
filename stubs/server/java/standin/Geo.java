package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Map geometry and the storm-cell radar field that the stand-in server draws into its images. */
final class Geo {
    private Geo() {
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Bounds {north, west, south, east} of a slippy-map tile. */
    static double[] tileBounds(int z, int x, int y) {
        return new double[] {tileLat(y, z), tileLng(x, z), tileLat(y + 1, z), tileLng(x + 1, z)};
    }

    static double tileLng(int x, int z) {
        return x / Math.pow(2, z) * 360 - 180;
    }

    static double tileLat(int y, int z) {
        double n = Math.PI - 2 * Math.PI * y / Math.pow(2, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    static double mercatorY(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    static double latOfMercatorY(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(y)) - Math.PI / 2);
    }

    /** EPSG:3857 metres to degrees. */
    static double metresToLng(double x) {
        return Math.toDegrees(x / 6378137.0);
    }

    static double metresToLat(double y) {
        return latOfMercatorY(y / 6378137.0);
    }

    /**
     * Reflectivity in dBZ at a point and time: each storm cell is a Gaussian blob that moves with
     * its heading and speed; the motion repeats every three hours so that any hour has storms.
     */
    static double dbz(Data data, double lat, double lng, long timeMillis) {
        return dbz(cellsAt(data, timeMillis), lat, lng);
    }

    /** Each cell's {lat, lng, radius km, peak dBZ, cos(lat)} at a time. */
    static double[][] cellsAt(Data data, long timeMillis) {
        double hours = ((timeMillis / 60000L) % 180 - 90) / 60.0;
        double[][] cells = new double[data.stormCells.size()][];
        for (int i = 0; i < cells.length; i++) {
            String[] c = data.stormCells.get(i);
            double heading = Math.toRadians(Data.num(c[5]));
            double km = Data.num(c[6]) * hours;
            double cLat = Data.num(c[1]) + km * Math.cos(heading) / 111.0;
            double cos = Math.cos(Math.toRadians(cLat));
            double cLng = Data.num(c[2]) + km * Math.sin(heading) / (111.0 * cos);
            cells[i] = new double[] {cLat, cLng, Data.num(c[3]), Data.num(c[4]), cos};
        }
        return cells;
    }

    static double dbz(double[][] cells, double lat, double lng) {
        double best = 0;
        for (double[] c : cells) {
            double dLat = (lat - c[0]) * 111.0, dLng = (lng - c[1]) * 111.0 * c[4];
            double d2 = (dLat * dLat + dLng * dLng) / (c[2] * c[2]);
            if (d2 > 9) continue;
            // A ragged edge so that echoes do not look like perfect discs.
            double ripple = 0.85 + 0.15 * Math.sin(lat * 40 + lng * 30);
            best = Math.max(best, c[3] * Math.exp(-d2) * ripple);
        }
        return best;
    }

    /** The usual radar colour scale; transparent below 15 dBZ. */
    static int colour(double dbz) {
        if (dbz < 15) return 0;
        if (dbz < 25) return 0xff04e9e7;
        if (dbz < 30) return 0xff019ff4;
        if (dbz < 35) return 0xff02fd02;
        if (dbz < 40) return 0xff01c501;
        if (dbz < 45) return 0xfffdf802;
        if (dbz < 50) return 0xfffd9500;
        if (dbz < 55) return 0xfffd0000;
        if (dbz < 60) return 0xffbc0000;
        return 0xfff800fd;
    }

    /**
     * Draws the radar field at a time into an image whose rows span north..south in latitude
     * (mercator rows when mercator is true, else linear) and whose columns span west..east.
     */
    static BufferedImage radarImage(Data data, int width, int height, double north, double west, double south,
            double east, long time, boolean mercator) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        double[][] cells = cellsAt(data, time);
        double yN = mercatorY(north), yS = mercatorY(south);
        for (int row = 0; row < height; row++) {
            double f = (row + 0.5) / height;
            double lat = mercator ? latOfMercatorY(yN + (yS - yN) * f) : north + (south - north) * f;
            for (int col = 0; col < width; col++) {
                double lng = west + (east - west) * (col + 0.5) / width;
                image.setRGB(col, row, colour(dbz(cells, lat, lng)));
            }
        }
        return image;
    }

    static byte[] encode(BufferedImage image, String format) {
        try {
            BufferedImage out = image;
            if (format.equals("gif") || format.equals("jpg")) {
                out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                out.getGraphics().drawImage(image, 0, 0, null);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, format, bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
