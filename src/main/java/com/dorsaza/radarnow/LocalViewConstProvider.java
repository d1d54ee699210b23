/*
 * Builds the cache keys and URLs for a radar station's local view images. Each instance holds
 * format patterns and a radar product. Subclass constructors replace those patterns after the base
 * constructor runs, to select long range imagery or another product's overlay list. Image URLs
 * join a server prefix with a station file name; the prefix is built from the balancer id and the
 * current registration's folder. Keys put "LV_" before the same file name.
 */
package com.dorsaza.radarnow;

import com.dorsaza.RadarNowApp;
import com.dorsaza.radarnow.radarstations.RadarProduct;

public abstract class LocalViewConstProvider {
	/**
	 * The patterns are package-private and non-final so subclass constructors can replace them.
	 * Each takes the station id, and the top layer pattern also takes the zoom level.
	 */
	String _indexUrl = "http://radar.weather.gov/%s_N0R_overlayfiles.txt";
    String _radarNowUrl = "http://sc%d.appserver.example/local/%s/";
    String _radarNowUrlMaskTop = "%s_%d.png";
    String _radarNowUrlMaskBase = "%s.jpg";
    RadarProduct.Product _product = RadarProduct.Product.shortRange;
    private RadarStation _station;

    public LocalViewConstProvider(RadarStation station) {
        _station = station;
    }

    public RadarStation station() {
        return _station;
    }

    protected String getMapsURLPrefix() {
        return String.format(_radarNowUrl, RadarNowApp.balancerId(), RegistrationManager.currentRegistration().folder());
    }

    /**
     * Keys carry no server prefix, so they stay the same across servers and registrations. For
     * example, station id ABC gives LV_ABC.jpg here and LV_ABC_L.jpg for the long range provider.
     */
    public String getBaseLayerKey() {
        return "LV_" + String.format(_radarNowUrlMaskBase, station().id);
    }

    public String getBaseLayerURL() {
        return getMapsURLPrefix() + String.format(_radarNowUrlMaskBase, station().id);
    }

    /**
     * The top layer always uses zoom 6, so station ABC yields LV_ABC_6.png at short range and
     * LV_ABC_L_6.png at long range.
     */
    public String getTopLayerKey() {
        return "LV_" + String.format(_radarNowUrlMaskTop, station().id, getZoomLevelForServer());
    }

    public String getTopLayerURL() {
        return getMapsURLPrefix() + String.format(_radarNowUrlMaskTop, station().id, getZoomLevelForServer());
    }

    private int getZoomLevelForServer() {
        return 6;
    }

    /**
     * The station id is lowercased before formatting; for example, ABC gives a path ending in
     * abc_N0R_overlayfiles.txt.
     */
    public String getStationOverlayURL() {
        return String.format(_indexUrl, station().id.toLowerCase());
    }

    public abstract boolean isLongRange();

    public RadarProduct.Product getProduct() {
        return _product;
    }

    public int temperatureZoomAdjustment() {
        return 0;
    }

    public static class ShortRangeConstProvider extends LocalViewConstProvider {
        public ShortRangeConstProvider(RadarStation station) {
            super(station);
        }

        @Override
        public boolean isLongRange() {
            return false;
        }
    }

    public static class LongRangeConstProvider extends LocalViewConstProvider {
        public LongRangeConstProvider(RadarStation station) {
            super(station);
            _indexUrl = "http://radar.weather.gov/%s_N0Z_overlayfiles.txt";
            _radarNowUrlMaskTop = "%s_L_%d.png";
            _radarNowUrlMaskBase = "%s_L.jpg";
            _product = RadarProduct.Product.longRange;
        }

        @Override
        public boolean isLongRange() {
            return true;
        }

        @Override
        public int temperatureZoomAdjustment() {
            return -1;
        }
    }

    /**
     * The product subclasses below change only the overlay index and the product. Their base and
     * top layer keys and URLs therefore match the plain short range provider's for the same
     * station.
     */
    public static class ShortRangeConstProviderN0S extends ShortRangeConstProvider {
        public ShortRangeConstProviderN0S(RadarStation station) {
            super(station);
            _indexUrl = "http://radar.weather.gov/%s_N0S_overlayfiles.txt";
            _product = RadarProduct.Product.velocityStormRelative;
        }
    }

    public static class ShortRangeConstProviderN0V extends ShortRangeConstProvider {
        public ShortRangeConstProviderN0V(RadarStation station) {
            super(station);
            _indexUrl = "http://radar.weather.gov/%s_N0V_overlayfiles.txt";
            _product = RadarProduct.Product.velocityBase;
        }
    }

    public static class ShortRangeConstProviderNCR extends ShortRangeConstProvider {
        public ShortRangeConstProviderNCR(RadarStation station) {
            super(station);
            _indexUrl = "http://radar.weather.gov/%s_NCR_overlayfiles.txt";
            _product = RadarProduct.Product.composite;
        }
    }

    public static class ShortRangeConstProviderNTP extends ShortRangeConstProvider {
        public ShortRangeConstProviderNTP(RadarStation station) {
            super(station);
            _indexUrl = "http://radar.weather.gov/%s_NTP_overlayfiles.txt";
            _product = RadarProduct.Product.rainfallTotal;
        }
    }

    public static class ShortRangeConstProviderN1P extends ShortRangeConstProvider {
        public ShortRangeConstProviderN1P(RadarStation station) {
            super(station);
            _indexUrl = "http://radar.weather.gov/%s_N1P_overlayfiles.txt";
            _product = RadarProduct.Product.rainfall1hour;
        }
    }
}
