package com.sysafen.enhance.sdks.implementation.specialoffer;

/**
 * Implemented by the host to receive the events of the special offer adapter.
 */
public interface SpecialOfferCallback
{
    public void onSpecialOfferLoading();
    public void onSpecialOfferReady();
    public void onSpecialOfferUnavailable();
    public void onSpecialOfferShowing();
    public void onSpecialOfferCompleted();
    public void onSpecialOfferFailedToShow();
}
