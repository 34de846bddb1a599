/*
 * Process-wide singleton holding the data of the latest push message and a flag for how it
 * arrived. Activity extras or a caller-supplied map set fromBackground true; the messaging service
 * sets it false. Each setter clears the previous data first, so only one message is held at a
 * time. getFCMData returns the live map, not a copy.
 */
package net.pellavex.garcon.util;

import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

public class FCMHandler
{
    public static final FCMHandler instance = new FCMHandler();

    private final Map<String, Object> data = new TreeMap<>();
    private boolean fromBackground;

    public Map<String, Object> getFCMData()
    {
        return data;
    }

    public void setActivityFCMData(Bundle extras)
    {
        fromBackground = true;
        clearFCMData();
        for (String key : extras.keySet())
        {
            Object object = extras.get(key);
            // Null extra values are skipped.
            if (object != null) data.put(key, object);
        }
    }

    public void setServiceFCMData(Map<String, String> data)
    {
        fromBackground = false;
        clearFCMData();
        this.data.putAll(data);
    }

    public void setFCMData(Map<String, Object> data)
    {
        fromBackground = true;
        clearFCMData();
        this.data.putAll(data);
    }

    public boolean isFromBackground()
    {
        return fromBackground;
    }

    public void clearFCMData()
    {
        data.clear();
    }
}
