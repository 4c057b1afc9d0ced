// Stand-in for the HeyZap ad SDK, which can't be had here: it keeps only the members the adapters
// call and plays the ad service without a network (see IncentivizedAd).
package com.heyzap.sdk.ads;

import android.app.Activity;

public final class HeyzapAds
{
    static boolean s_started;

    public interface OnStatusListener
    {
        void onShow(String tag);
        void onClick(String tag);
        void onHide(String tag);
        void onFailedToShow(String tag);
        void onAvailable(String tag);
        void onFailedToFetch(String tag);
        void onAudioStarted();
        void onAudioFinished();
    }

    public interface OnIncentiveResultListener
    {
        void onComplete(String tag);
        void onIncomplete(String tag);
    }

    public static String getVersion()
    {
        return "stand-in";
    }

    /** Starts the SDK for an app: no ad is available until the next fetch answers. */
    public static void start(String publisherId, Activity activity)
    {
        IncentivizedAd.s_available = false;
        s_started = true;
    }
}
