/*
 * Callbacks PretioAd makes for each placement's load, display, dismissal and error.
 */
package com.sysafen.api.pretio;

public interface PretioEventListener
{
	public void onAdLoaded( String placementId );
	public void onAdDisplayed( String placementId );
	public void onAdDismissed( String placementId );
	public void onAdError( String placementId );
}
