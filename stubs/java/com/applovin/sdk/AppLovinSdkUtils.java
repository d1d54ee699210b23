/* Stand-in for the AppLovin MAX ads SDK (com.applovin), which no registry here serves: a plain banner view showing "Ad". */
package com.applovin.sdk;

import android.content.Context;
import android.util.TypedValue;

public class AppLovinSdkUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** A size in dp. */
    public static class Size {
        private final int mWidth;
        private final int mHeight;

        public Size(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getHeight() {
            return mHeight;
        }

        @Override
        public String toString() {
            return mWidth + "x" + mHeight;
        }
    }
}
