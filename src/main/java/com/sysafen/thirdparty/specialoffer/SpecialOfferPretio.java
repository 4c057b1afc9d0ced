package com.sysafen.thirdparty.specialoffer;

import com.sysafen.api.pretio.PretioAd;
import com.sysafen.api.pretio.PretioEventListener;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.SpecialOfferSdk;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter that exposes a single Pretio placement, POST_REWARD_PLACEMENT, as the Enhance special
 * offer.
 */
public class SpecialOfferPretio extends SpecialOfferSdk
{
    private PretioAd m_pretioAd;
    boolean m_configured;

    private static final String POST_REWARD_PLACEMENT = "Enhance_PostReward";
    /**
     * Static, so it is shared by all instances. Non-null means a reload retry is pending, which
     * keeps at most one retry scheduled.
     */
    private static Timer m_postRewardReloadTimer;

    public SpecialOfferPretio()
    {
        String appKey = Enhance.getStringMetadata("fgl.pretio.apikey");
        String appCategory = Enhance.getStringMetadata("fgl.pretio.appcategory");
        boolean testMode = Enhance.getBooleanMetadata("fgl.pretio.testmode");

        if (appKey != null && appCategory != null)
        {
            logDebug("initialize");

            // Create new Ad instance
            m_pretioAd = new PretioAd(Enhance.getForegroundActivity());

            // Set test mode
            m_pretioAd.setTestMode(testMode);

            // Set ad event listener
            m_pretioAd.setEventListener(new PretioEventListener()
            {
                @Override
                public void onAdLoaded(String placementId)
                {
                    logDebug("onAdLoaded: " + placementId);

                    // Check if this is the post reward placement
                    if (placementId != null &&
                        placementId.equals(POST_REWARD_PLACEMENT))
                    {
                        // The post reward special offer ad was successfully loaded.
                        onSpecialOfferReady();

                        // Cancel timer as new offer has been loaded
                        // Read once: the timer's own task may clear the field on its thread.
                        Timer timer = m_postRewardReloadTimer;
                        if (timer != null)
                        {
                            // The pending retry is dropped because an offer is already loaded.
                            timer.cancel();
                            m_postRewardReloadTimer = null;
                        }
                    }
                }

                @Override
                public void onAdError(String placementId)
                {
                    logDebug("onAdError: " + placementId);

                    // Check if this is the post reward placement
                    if (placementId != null &&
                        placementId.equals(POST_REWARD_PLACEMENT))
                    {
                        // The post reward special offer ad was not successfully loaded
                        onSpecialOfferUnavailable();

                        // Reload special offer ad
                        if (m_postRewardReloadTimer == null)
                        {
                            m_postRewardReloadTimer = new Timer();
                            m_postRewardReloadTimer.schedule(new PostRewardReloadTimerTask(), 60000L);
                        }
                    }
                }

                @Override
                public void onAdDisplayed(String placementId)
                {
                    logDebug("onAdDisplayed: " + placementId);

                    // Check if this is the post reward placement
                    if (placementId != null &&
                        placementId.equals(POST_REWARD_PLACEMENT))
                    {
                        // The post reward special offer ad was displayed
                        onSpecialOfferShowing();
                    }
                }

                @Override
                public void onAdDismissed(String placementId)
                {
                    logDebug("onAdDismissed: " + placementId);

                    // Check if this is the post reward placement
                    if (placementId != null &&
                        placementId.equals(POST_REWARD_PLACEMENT))
                    {
                        // The post reward special offer ad was dismissed
                        onSpecialOfferCompleted();

                        // Start loading the next post reward special offer ad
                        loadPostRewardAd();
                    }
                }
            });

            // Initialize ads
            m_pretioAd.initialize(appKey, appCategory);
            // Set before the first load, so isSpecialOfferReady depends only on the placement's
            // loaded state from here on.
            m_configured = true;

            // Load post reward placement
            loadPostRewardAd();
        }
        else
        {
            logDebug("not configured");
        }
    }

    private class PostRewardReloadTimerTask extends TimerTask
    {
        public void run()
        {
            // Cancelling the timer from inside its own task stops its thread once this run ends.
            // Clearing the reference lets the next error schedule a fresh retry.
            Timer timer = m_postRewardReloadTimer;
            if (timer != null)
            {
                timer.cancel();
                m_postRewardReloadTimer = null;
            }

            logDebug("timer fired, try loading a new post reward offer");
            // Runs on the timer's background thread, not the thread that created the adapter.
            loadPostRewardAd();
        }
    }

    private void loadPostRewardAd()
    {
        logDebug("loadPostRewardAd");
        // Reported before every load, including retries and reloads after a dismissal.
        onSpecialOfferLoading();
        m_pretioAd.loadAd(POST_REWARD_PLACEMENT);
    }

    @Override
    public boolean isSpecialOfferReady()
    {
        // Ready only when Pretio reports the post reward placement as loaded.
        return m_configured && m_pretioAd != null && m_pretioAd.isAdLoaded(POST_REWARD_PLACEMENT);
    }

    @Override
    public void showSpecialOffer()
    {
        // Same readiness check as isSpecialOfferReady. Otherwise the failure callback fires
        // instead of showing.
        if (m_configured && m_pretioAd != null && m_pretioAd.isAdLoaded(POST_REWARD_PLACEMENT))
        {
            logDebug("show offer now");
            m_pretioAd.showAd(POST_REWARD_PLACEMENT);
        }
        else
        {
            // Show offer failed (not configured or not ready)
            onSpecialOfferFailedToShow();
        }
    }

    @Override
    public String getSdkName()
    {
        return "Pretio";
    }

    @Override
    public String getSdkVersion()
    {
        return "1.0.0";
    }

    @Override
    public String getSdkId()
    {
        return "pretio";
    }
}
