/*
 * Wraps creation of a file output stream for osmdroid code by logging the call and its path,
 * opening the stream, and returning whatever the creative info manager gives back for it.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class OsmdroidFilesBridge {

    public static FileOutputStream fileOutputStreamCtor(String name) throws FileNotFoundException {
        Logger.d("OsmdroidFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/OsmdroidFilesBridge;->fileOutputStreamCtor(Ljava/lang/String;)Ljava/io/FileOutputStream;");
        // The path log is guarded, so a logging failure never stops the stream from being opened.
        try {
            Logger.d("SafeDKFiles", "fileOutputStreamCtor started, path = " + name);
        } catch (Throwable e) {
            Logger.d("SafeDKFiles", "fileOutputStreamCtor Exception : " + e.getMessage());
        }
        // Hands the new stream to the creative info manager, tagged with the osmdroid package
        return CreativeInfoManager.a("org.osmdroid", name, new FileOutputStream(name));
    }
}
