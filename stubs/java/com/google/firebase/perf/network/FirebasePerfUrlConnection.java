/* Stand-in for Firebase Performance Monitoring (com.google.firebase.perf), which no registry here serves: hands the connection on unchanged. */
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {
    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
