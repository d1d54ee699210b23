/*
 * Fetches one ad banner for a tile buffer and exposes its image and click target. downloadAd
 * builds a request URL from location, screen, registration and subscription data, and reads the
 * reply as a string. AdBannerResult splits the reply, the image is downloaded, and the bitmap is
 * handed to ImageSupervisor under key(). bitmap() reads it back under the same key while the
 * owning buffer is alive, and releaseBuffers drops it.
 */
package com.dorsaza.radarnow;

import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ServerResult;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.URLStream;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.images.BitmapDownloader;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.layers.TileBuffer;
import com.dorsaza.radarnow.ui.AboutUI;

import java.util.Locale;

public class AdBanner {
    
    /**
     * Returns null once the owner is missing or shut down, so isDisplayable turns false as soon as
     * its tile buffer stops, even if ImageSupervisor still holds the image.
     */
    public Bitmap bitmap() {
        if (_owner == null || _owner.isShutdown()) return null;
        return ImageSupervisor.instance().getBitmap(key());
    }
    
    private TileBuffer _owner;
    
    public AdBanner(TileBuffer owner) {
        _owner = owner;
    }
    
    /**
     * The banner object itself is the key, so registration in downloadAd, lookup in bitmap() and
     * release in releaseBuffers all refer to the same entry; subclasses can override it.
     */
    protected Object key() {
        return this;
    }
    
    protected String _targetUrl;
    protected String _bannerImageURL;
    protected String _bannerId;
    
    public boolean isDisplayable() {
        return bitmap() != null;
    }  

    public boolean isClickable() {
        return _targetUrl != null && _targetUrl.length() > 4;
    }
    
    public String getTargetURL() {
        return _targetUrl;
    }

    public String getBannerId() {
        return _bannerId;
    }
    
    public String getImageUrl() {
        return _bannerImageURL;
    }

    protected String getURL() {
        String screenInfo = Rx.about().getScreenResolution();
        Location location = RadarNowApp.app().locationOrDefault();
        String aoo = SettingsWrapperRadarNow.isShowAdBanner() ? "0" : "1";
        String version = AboutUI.getVersionForRegistration();
        String premiumStatus = RadarNow.core().upgradeManager().getSubscriptionStatusCode();
        
        // Locale.US keeps the decimal point as '.' in the %f coordinates whatever the device
        // locale; aoo is "0" when banners are enabled in settings and "1" otherwise.
        return String.format(Locale.US, "https://stats.adserver.example/adproc.pl?lat=%f&lng=%f&rid=%s&format=txt&size=%s&aoo=%s&ver=%s&ps=%s", 
                         location.getLatitude(), location.getLongitude(), RegistrationManager.registrationId(), screenInfo, aoo, version, premiumStatus);
    }

    static public class AdBannerResult extends ServerResult {
        public AdBannerResult(String str) {
            super(str);
        }

        public String getBannerImageURL() {
            return getToken(0);
        }
        
        public String getBannerTargetURL() {
            return getToken(1);
        }

        public String getBannerId() {
            return getToken(2);
        }
        
        /**
         * Reply tokens are read by position (0 image URL, 1 target URL, 2 banner id), and a reply
         * is usable only when the first two are non-empty.
         */
        public boolean isOK() {
            return !TextUtils.isEmpty(getBannerImageURL()) && !TextUtils.isEmpty(getBannerTargetURL());
        }
    }
    
    public AdBannerResult downloadAd() {
        MightyLog.i("Loading ad banner: " + getURL());
        String ads = downloadAdAsString();
        AdBannerResult result = new AdBannerResult(ads);
        if (result.isOK()) {
            this._bannerImageURL = result.getBannerImageURL();
            CacheKey key = new CacheKey.LongCacheKey(_bannerImageURL);
            final Bitmap bitmap = BitmapDownloader.downloadBitmap(this._bannerImageURL, key);
            this._targetUrl = result.getBannerTargetURL();
            this._bannerId = result.getBannerId();
            SettingsWrapperRadarNow.setLastBannerId(this._bannerId);
            if (bitmap != null) {
                // Registration is posted to the main handler, so it runs on the UI thread after
                // this method has returned; until then bitmap() still returns null.
                ThisApp.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ImageSupervisor.instance().startSupervision(key(), bitmap, _owner);
                    }
                });
            }
        } else {
            // On a bad reply only the target URL is cleared, making the banner unclickable; the
            // earlier image URL and id stay as they were.
            this._targetUrl = null;
        }
        return result;
    }
    
    public String downloadAdAsString() {
        String ads = URLStream.readURLAsString(getURL());
        return ads;
    }
    
    public void releaseBuffers() {
        ImageSupervisor.instance().releaseBitmap(this.key());
    }

}
