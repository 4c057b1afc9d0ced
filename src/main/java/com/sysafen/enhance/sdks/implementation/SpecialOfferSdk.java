/*
 * Collects the special offer events of adapters and reports them to one host callback. A subclass
 * supplies readiness, show and identity, and calls the protected on* methods as its offer loads,
 * becomes ready or unavailable, shows, completes or fails to show. Each of them writes a debug
 * line tagged fgl.sdk. plus the adapter id, then forwards to the callback if one is set.
 */
package com.sysafen.enhance.sdks.implementation;

import android.util.Log;

import com.sysafen.enhance.sdks.implementation.specialoffer.SpecialOfferCallback;

/**
 * Base of the special offer adapters: the events an adapter raises are logged and reach the
 * SpecialOfferCallback, which the host sets before it creates the adapter.
 */
public abstract class SpecialOfferSdk
{
    /**
     * Static, so every adapter shares it and each setCallback replaces it for all of them; events
     * raised while it is null are only logged.
     */
    private static SpecialOfferCallback s_callback;

    public static void setCallback(SpecialOfferCallback callback)
    {
        s_callback = callback;
    }

    public abstract boolean isSpecialOfferReady();
    public abstract void showSpecialOffer();
    public abstract String getSdkName();
    public abstract String getSdkVersion();
    public abstract String getSdkId();

    protected void onSpecialOfferLoading()
    {
        logDebug("special offer loading");
        if (s_callback != null)
            s_callback.onSpecialOfferLoading();
    }

    protected void onSpecialOfferReady()
    {
        logDebug("special offer ready");
        if (s_callback != null)
            s_callback.onSpecialOfferReady();
    }

    protected void onSpecialOfferUnavailable()
    {
        logDebug("special offer unavailable");
        if (s_callback != null)
            s_callback.onSpecialOfferUnavailable();
    }

    protected void onSpecialOfferShowing()
    {
        logDebug("special offer showing");
        if (s_callback != null)
            s_callback.onSpecialOfferShowing();
    }

    protected void onSpecialOfferCompleted()
    {
        logDebug("special offer completed");
        if (s_callback != null)
            s_callback.onSpecialOfferCompleted();
    }

    protected void onSpecialOfferFailedToShow()
    {
        logDebug("special offer failed to show");
        if (s_callback != null)
            s_callback.onSpecialOfferFailedToShow();
    }

    protected void logDebug(String msg)
    {
        Log.d("fgl.sdk." + getSdkId(), msg);
    }
}
