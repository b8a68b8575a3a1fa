/*
 * Stand-in for the uni-app host SDK's page instance (the uni-app SDK is not served by any registry
 * here). It holds the host's Context, an id and the size of the area the component is rendered in,
 * and hands the events that components fire on to the host's listener.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UniSDKInstance {

    /** What the host receives when a component fires an event. */
    public interface EventListener {
        void onEvent(String type, Map<String, Object> params);
    }

    private static final Map<String, UniSDKInstance> INSTANCES = new HashMap<>();

    private final Context context;
    private final String instanceId;
    private final int width;
    private final int height;
    private EventListener eventListener;

    public UniSDKInstance(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
        synchronized (INSTANCES) {
            instanceId = String.valueOf(INSTANCES.size() + 1);
            INSTANCES.put(instanceId, this);
        }
    }

    public static UniSDKInstance get(String instanceId) {
        synchronized (INSTANCES) {
            return INSTANCES.get(instanceId);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        if (eventListener != null) {
            eventListener.onEvent(type, params);
        }
    }
}
