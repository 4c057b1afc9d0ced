package com.sysafen.enhance.sdks.implementation.rewarded;

/**
 * Implemented by the caller of showRewardedAd to receive the events of that show.
 */
public interface RewardCallback
{
    public void onRewardedAdShowing();
    public void onRewardedAdClicked();
    public void onRewardGranted( int rewardValue, RewardType rewardType );
    public void onRewardedAdCompleted();
    public void onRewardedAdFailedToShow();
}
