/*
 * Maps full-view and precipitation frames to cache files under the cache directory, as
 * <base>/<dateToken>/<frameName>, with string ids carrying the base folder name as a prefix.
 * latestTokens prunes the current date folder in the background: any entry that is not a directory
 * named by one of the given frame tokens is queued as expired, and then a maintenance pass is
 * started.
 */
package com.dorsaza.radarnow.cache;

import com.fentavik.lib.ThisApp;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FullViewCache extends AbsCache {
    public static String  BASE_PATH                 = "RN-FullView"
               , PRECIPITATION_BASE_PATH    = "RN-Precipitation"
            ;

    @Override
    public File basePath() {
        return new File(CacheManager.getCacheDir(), BASE_PATH);
    }

    public File precipitationBasePath() {
        return new File(CacheManager.getCacheDir(), PRECIPITATION_BASE_PATH);
    }

    /**
     * Id is the base folder name plus the relative path, e.g. RN-FullView/<dateToken>/frame1.
     */
    public static String getId(String frameName) {
        return String.format(BASE_PATH + "/%s/%s", dateToken(), frameName);
    }

    public static String getPrecipitationId(String frameName) {
        return String.format(PRECIPITATION_BASE_PATH + "/%s/%s", dateToken(), frameName);
    }

    public static String getRelativePathForFrame(String frameName) {
        return String.format("%s/%s", dateToken(), frameName);
    }

    public static String getPrecipitationRelativePathForFrame(String frameName) {
        return String.format("%s/%s", dateToken(), frameName);
    }

    public File destinationFileFor(String frameName) {
        return new File(basePath(), getRelativePathForFrame(frameName));
    }

    public File precipitationDestinationFileFor(String frameName) {
        return new File(precipitationBasePath(), getPrecipitationRelativePathForFrame(frameName));
    }

    public void latestTokens(List<String> frameTokens) {
        latestTokens(frameTokens, false);
    }

    /**
     * An empty list returns at once, so the folder is never wiped when no tokens are known.
     */
    public void latestTokens(List<String> frameTokens, boolean precipitation) {
        if (frameTokens.isEmpty()) return;
        // "0000" is only a placeholder frame name, used to get the parent folder for the current
        // date token.
        File destinationFile = precipitation ? precipitationDestinationFileFor("0000") : destinationFileFor("0000");
        final File todayDir = destinationFile.getParentFile();
        // Copied into a set for fast lookup and so the background task does not depend on later
        // changes to the caller's list.
        final Set<String> tokens = new HashSet<String>(frameTokens);
        ThisApp.instance().inBackground(new Runnable() {
            public void run() {
                File[] files = todayDir.listFiles();
                if (files == null) return;
                for (File file : files)
                    if (!file.isDirectory() || !tokens.contains(file.getName()))
                        CacheManager.instance().addExpiredFile(file);
                CacheManager.instance().startMaintenance();
            }
        });
    }

}
