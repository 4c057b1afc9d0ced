/*
 * Collects the events of rewarded ad adapters in one place. A subclass supplies its identity, its
 * availability check, its show and a forced hide. At the start of a show it stores the caller's
 * callback, placement and trigger through initCallbacks, then calls the protected on* methods as
 * its ad SDK reports. Each on* method writes a debug line tagged with the adapter id. All but
 * ready and unavailable then pass the event to the stored callback when one is set.
 */
package com.sysafen.enhance.sdks.implementation;

import android.util.Log;

import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.enhance.sdks.implementation.rewarded.Trigger;

/**
 * Base of the rewarded ad adapters: the events an adapter raises are logged and reach the
 * RewardCallback of the current show.
 */
public abstract class RewardedAdSdk
{
    /**
     * Only initCallbacks sets it, so events raised before the first show reach the log alone, and
     * after a show it keeps pointing at that show's callback until the next initCallbacks.
     */
    private RewardCallback m_callback;
    private Placement m_placement;
    private Trigger m_trigger;

    public abstract String getSdkName();
    public abstract String getSdkVersion();
    public abstract String getSdkId();
    public abstract boolean isAvailable(Placement placement, Trigger triggerType);
    public abstract void showRewardedAd(RewardCallback callbacks, Placement placement, Trigger triggerType);
    public abstract void forceHide();

    protected void initCallbacks(RewardCallback callbacks, Placement placement, Trigger triggerType)
    {
        m_callback = callbacks;
        m_placement = placement;
        m_trigger = triggerType;
    }

    /**
     * Only logged: RewardCallback has no method for ready or unavailable.
     */
    protected void onRewardedAdReady()
    {
        logDebug("rewarded ad ready");
    }

    protected void onRewardedAdUnavailable()
    {
        logDebug("rewarded ad unavailable");
    }

    protected void onRewardedAdShowing()
    {
        logDebug("rewarded ad showing, placement: " + m_placement + ", trigger: " + m_trigger);
        if (m_callback != null)
            m_callback.onRewardedAdShowing();
    }

    protected void onRewardedAdClicked()
    {
        logDebug("rewarded ad clicked");
        if (m_callback != null)
            m_callback.onRewardedAdClicked();
    }

    protected void onRewardedAdGranted(int rewardValue, RewardType rewardType)
    {
        logDebug("reward granted: " + rewardValue + " " + rewardType);
        if (m_callback != null)
            m_callback.onRewardGranted(rewardValue, rewardType);
    }

    protected void onRewardedAdCompleted()
    {
        logDebug("rewarded ad completed");
        if (m_callback != null)
            m_callback.onRewardedAdCompleted();
    }

    protected void onRewardedAdFailedToShow()
    {
        logDebug("rewarded ad failed to show, placement: " + m_placement + ", trigger: " + m_trigger);
        if (m_callback != null)
            m_callback.onRewardedAdFailedToShow();
    }

    /**
     * The tag, fgl.sdk. followed by getSdkId(), is rebuilt on each call; logError uses the same
     * tag.
     */
    protected void logDebug(String msg)
    {
        Log.d("fgl.sdk." + getSdkId(), msg);
    }

    protected void logError(String msg, Throwable tr)
    {
        Log.e("fgl.sdk." + getSdkId(), msg, tr);
    }
}
