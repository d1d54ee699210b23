/*
 * Renders a captured MapViewSnapshot onto a canvas off the UI thread.
 */
package com.dorsaza.radarnow.osmdroid;

import android.graphics.Canvas;

public interface ThreadDrawDelegate {
    void drawInThread(Canvas c, MapViewSnapshot snapshot);


}
