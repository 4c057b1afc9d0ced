package com.sysafen.enhance;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Keeps the activity that the app hands to initialize and reads the app's manifest meta-data for
 * the adapters.
 */
public class Enhance
{
    private static Activity s_foregroundActivity;

    public static void initialize(Activity activity)
    {
        s_foregroundActivity = activity;
    }

    public static Activity getForegroundActivity()
    {
        return s_foregroundActivity;
    }

    /**
     * Returns the meta-data value as a string, or null when it is absent.
     */
    public static String getStringMetadata(String key)
    {
        Bundle metadata = getMetadata();
        Object value = (metadata != null) ? metadata.get(key) : null;
        return (value != null) ? value.toString() : null;
    }

    /**
     * Returns the boolean meta-data value, or false when it is absent.
     */
    public static boolean getBooleanMetadata(String key)
    {
        Bundle metadata = getMetadata();
        return metadata != null && metadata.getBoolean(key, false);
    }

    private static Bundle getMetadata()
    {
        try
        {
            return s_foregroundActivity.getPackageManager().getApplicationInfo(s_foregroundActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        }
        catch (Exception ex)
        {
            Log.e("fgl.sdk.enhance", "exception reading meta-data: " + ex.toString(), ex);
            return null;
        }
    }
}
