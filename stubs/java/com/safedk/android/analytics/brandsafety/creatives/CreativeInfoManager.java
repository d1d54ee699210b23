/* Stand-in for the SafeDK instrumentation (com.safedk), which no registry here serves: hands the stream on unchanged. */
package com.safedk.android.analytics.brandsafety.creatives;

import java.io.FileOutputStream;

public class CreativeInfoManager {
    public static FileOutputStream a(String sdkPackage, String path, FileOutputStream stream) {
        return stream;
    }
}
