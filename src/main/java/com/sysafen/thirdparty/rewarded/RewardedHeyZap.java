/*
 * Adapts Heyzap incentivized ads to the RewardedAdSdk contract by turning Heyzap listener events
 * into the base class's onRewardedAd... notifications. The constructor registers the listeners,
 * starts the first fetch and only then marks the adapter configured. isAvailable and
 * showRewardedAd both treat an ad as ready if either Heyzap reports one or m_isRewardedAdReady is
 * set. The status listener sets and clears that flag, and showRewardedAd clears it. Each hidden ad
 * triggers a new fetch, so ads keep cycling after the first display.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.enhance.sdks.implementation.rewarded.Trigger;
import com.sysafen.thirdparty.common.CommonHeyzap;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;

public class RewardedHeyZap extends RewardedAdSdk
{
    /**
     * Becomes true only when listener registration and the first fetch finish without throwing;
     * while false, isAvailable returns false and every show request reports failure.
     */
    boolean m_isConfigured;

    // Set when an ad becomes available, cleared when one is shown or fails to fetch
    boolean m_isRewardedAdReady;

    @Override
    public String getSdkName()
    {
        return  "HeyZap";
    }

    @Override
    public String getSdkVersion()
    {
        String version;
        // Errors are caught as well as exceptions, so any failure in the Heyzap call still yields
        // the fallback version instead of propagating to the caller.
        try
        {
            version = HeyzapAds.getVersion();
        }
        catch(Exception ex)
        {
            Log.e("fgl.sdk.heyzap", "exception in HeyzapAds.getVersion: " + ex.toString(), ex);
            version = "0.0.0";
        }
        catch(Error er)
        {
            Log.e("fgl.sdk.heyzap", "error in HeyzapAds.getVersion: " + er.toString(), er);
            version = "0.0.0";
        }
        return version;
    }

    @Override
    public String getSdkId()
    {
        return "heyzap";
    }

    public RewardedHeyZap()
    {
       // All three must hold: the metadata flag, a shared Heyzap instance and its own configured
       // state; otherwise nothing is registered and m_isConfigured stays false.
       if (Enhance.getBooleanMetadata("fgl.heyzap.rewarded_enable") &&
           CommonHeyzap.getInstance() != null &&
           CommonHeyzap.getInstance().isConfigured())
       {
           try
           {
               // Listeners are set through static setters on IncentivizedAd, so they are not tied
               // to this adapter object.
               IncentivizedAd.setOnIncentiveResultListener(new HeyzapAds.OnIncentiveResultListener()
               {
                   @Override
                   public void onComplete(String tag)
                   {
                       logDebug("rewarded: onComplete for tag: " + tag);
                       // Note: there is no information about the reward so just grant an item
                       onRewardedAdGranted(0, RewardType.ITEM);
                   }

                   @Override
                   public void onIncomplete(String tag)
                   {
                       // No reward and no base-class notification here; an incomplete view is only
                       // logged.
                       logDebug("rewarded: onIncomplete for tag: " + tag);
                   }
               });

               IncentivizedAd.setOnStatusListener(new HeyzapAds.OnStatusListener()
               {
                   @Override
                   public void onShow(String tag)
                   {
                       logDebug("rewarded: onShow for tag: " + tag);
                       onRewardedAdShowing();
                   }

                   @Override
                   public void onClick(String tag)
                   {
                       logDebug("rewarded: onClick for tag: " + tag);
                       onRewardedAdClicked();
                   }

                   @Override
                   public void onHide(String tag)
                   {
                       logDebug("rewarded: onHide for tag: " + tag);
                       // The base class hears of completion before the refetch starts.
                       onRewardedAdCompleted();

                       // Refetch the incentivized ad as soon as it's hidden
                       IncentivizedAd.fetch();
                   }

                   @Override
                   public void onFailedToShow(String tag)
                   {
                       logDebug("rewarded: onFailedToShow for tag: " + tag);
                       onRewardedAdFailedToShow();
                   }

                   @Override
                   public void onAvailable(String tag)
                   {
                       logDebug("rewarded: onAvailable for tag: " + tag);
                       onRewardedAdReady();
                       // This flag lets isAvailable and showRewardedAd succeed even when
                       // IncentivizedAd.isAvailable() returns false.
                       m_isRewardedAdReady = true;
                   }

                   @Override
                   public void onFailedToFetch(String tag)
                   {
                       logDebug("rewarded: onFailedToFetch for tag: " + tag);
                       onRewardedAdUnavailable();
                       m_isRewardedAdReady = false;
                   }

                   @Override
                   public void onAudioStarted()
                   {
                       logDebug("rewarded: onAudioStarted");
                   }

                   @Override
                   public void onAudioFinished()
                   {
                       logDebug("rewarded: onAudioFinished");
                   }
               });

               // Fetch an incentivized ad
               logDebug("load rewarded ad");
               IncentivizedAd.fetch();
               // Reached only if both listener registrations and the fetch succeeded; if any step
               // throws, the catch blocks leave the adapter unconfigured.
               m_isConfigured = true;
           }
           catch (Exception ex)
           {
               logDebug("exception initializing Heyzap: " + ex.toString());
               ex.printStackTrace();
           }
           catch (Error er)
           {
               logDebug("error initializing Heyzap: " + er.toString());
               er.printStackTrace();
           }
       }
        else
       {
           logDebug("rewarded ads not configured");
       }
    }

    @Override
    public boolean isAvailable(Placement placement, Trigger triggerType)
    {
        boolean available = false;
        try
        {
            if (m_isConfigured)
            {
                // The two sources are combined with OR. If onAvailable has set the flag but Heyzap
                // reports nothing, the result is still true. Any exception or error leaves the
                // result false.
                available = IncentivizedAd.isAvailable() || m_isRewardedAdReady;
            }
        }
        catch (Exception ex)
        {

        }
        catch (Error er)
        {

        }

        return available;
    }

    @Override
    public void showRewardedAd(RewardCallback callbacks, Placement placement, Trigger triggerType)
    {
        // Runs before any branch below, including the unconfigured one, so each later
        // onRewardedAd... call happens after this setup.
        initCallbacks(callbacks, placement, triggerType);

        if (m_isConfigured)
        {
            try
            {
                // When neither source reports an ad, a fetch is started and failure is reported at
                // once; the ad is not shown when the fetch completes, so the caller has to ask
                // again.
                if (!IncentivizedAd.isAvailable() && !m_isRewardedAdReady)
                {
                    IncentivizedAd.fetch();

                    // Show ad unavailable
                    logDebug("no rewarded ad is currently available");
                    onRewardedAdFailedToShow();
                }
                else
                {
                    Activity adActivity = Enhance.getForegroundActivity();

                    // Flag as not available
                    m_isRewardedAdReady = false;

                    // Show the current rewarded ad
                    IncentivizedAd.display(adActivity);
                }
            }
            catch (Exception ex)
            {
                // A throw from display is reported as a failed show, with the same outcome as
                // having no ad.
                logError("exception showing Heyzap rewarded ad: " + ex.toString(), ex);
                onRewardedAdFailedToShow();
            }
            catch (Error er)
            {
                logError("error showing Heyzap rewarded ad: " + er.toString(), er);
                onRewardedAdFailedToShow();
            }
        }
        else
        {
            logDebug("not configured");
            onRewardedAdFailedToShow();
        }
    }

    @Override
    public void forceHide()
    {
    }
}
