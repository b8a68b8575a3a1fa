/* Stand-in for the uni-app host SDK's log helper: writes to android.util.Log. */
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {

    private static final String TAG = "UniLog";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, tag + msg);
    }
}
