package com.sysafen.thirdparty.common;

import android.app.Activity;
import android.app.Application;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.heyzap.sdk.ads.HeyzapAds;

/**
 * Starts the HeyZap SDK once for the app, with the publisher id from the meta-data
 * fgl.heyzap.publisher_id, and shares that setup between the HeyZap adapters.
 */
public class CommonHeyzap
{
    private static CommonHeyzap s_instance;

    private final Application m_application;
    // Set only when the SDK started without throwing
    private boolean m_isConfigured;

    public static synchronized CommonHeyzap getInstance()
    {
        Activity activity = Enhance.getForegroundActivity();
        Application application = (activity != null) ? activity.getApplication() : null;

        if (s_instance == null || s_instance.m_application != application)
            s_instance = new CommonHeyzap(activity, application);

        return s_instance;
    }

    private CommonHeyzap(Activity activity, Application application)
    {
        m_application = application;

        String publisherId = Enhance.getStringMetadata("fgl.heyzap.publisher_id");
        if (publisherId != null)
        {
            try
            {
                HeyzapAds.start(publisherId, activity);
                m_isConfigured = true;
            }
            catch (Exception ex)
            {
                Log.e("fgl.sdk.heyzap", "exception starting Heyzap: " + ex.toString(), ex);
            }
        }
    }

    public boolean isConfigured()
    {
        return m_isConfigured;
    }
}
