/*
 * Stand-in for the uni-app host SDK's view helper: the component area's size that the instance
 * holds, and the screen's size from the display metrics.
 */
package io.dcloud.feature.uniapp.utils;

import android.content.Context;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniViewUtils {

    public static int getWeexWidth(String instanceId) {
        return UniSDKInstance.get(instanceId).getWidth();
    }

    public static int getUniHeight(String instanceId) {
        return UniSDKInstance.get(instanceId).getHeight();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
