// Stand-in for the HeyZap ad SDK, which can't be had here: a fetch after start makes one ad
// available a moment later on the main thread, as a network fetch would answer, and display plays
// an available ad through at once.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class IncentivizedAd
{
    private static final String TAG = "default";
    private static HeyzapAds.OnStatusListener s_statusListener;
    private static HeyzapAds.OnIncentiveResultListener s_resultListener;
    static boolean s_available;

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener)
    {
        s_statusListener = listener;
    }

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener)
    {
        s_resultListener = listener;
    }

    public static void fetch()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            s_available = HeyzapAds.s_started;
            if (s_statusListener == null)
                return;
            if (s_available)
                s_statusListener.onAvailable(TAG);
            else
                s_statusListener.onFailedToFetch(TAG);
        });
    }

    public static boolean isAvailable()
    {
        return s_available;
    }

    public static void display(Activity activity)
    {
        if (!s_available || activity == null)
        {
            if (s_statusListener != null)
                s_statusListener.onFailedToShow(TAG);
            return;
        }
        s_available = false;
        if (s_statusListener != null)
            s_statusListener.onShow(TAG);
        if (s_resultListener != null)
            s_resultListener.onComplete(TAG);
        if (s_statusListener != null)
            s_statusListener.onHide(TAG);
    }
}
