/*
 * Runs the library end to end and prints what happens. It starts the local services and an app
 * whose meta-data configures the offer and HeyZap adapters. It then uses PretioAd directly, the
 * special offer adapter through the shared static callback, and the HeyZap rewarded adapter. Each
 * part waits for readiness before it shows, and the results of waitFor go unchecked, so a timeout
 * shows only as missing lines.
 */
package com.sysafen.example;

import static com.sysafen.TestHost.openStartedOffer;
import static com.sysafen.TestHost.waitFor;

import android.app.Activity;
import android.os.Bundle;

import com.sysafen.TestHost;
import com.sysafen.api.pretio.PretioActivity;
import com.sysafen.api.pretio.PretioAd;
import com.sysafen.api.pretio.PretioEventListener;
import com.sysafen.enhance.sdks.implementation.SpecialOfferSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.enhance.sdks.implementation.rewarded.Trigger;
import com.sysafen.enhance.sdks.implementation.specialoffer.SpecialOfferCallback;
import com.sysafen.stubs.PretioServices;
import com.sysafen.thirdparty.rewarded.RewardedHeyZap;
import com.sysafen.thirdparty.specialoffer.SpecialOfferPretio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays an app and the adapter host under Robolectric and prints what the library does:
 * mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    static void print(String line)
    {
        System.out.println(line);
    }

    /**
     * Opens the offer activity the app started last and finishes it at once, which ends that show.
     */
    static void showAndClose(Activity app)
    {
        PretioActivity offer = openStartedOffer(app);
        print("  offer url shown: " + offer.getIntent().getStringExtra("fgl_pretio_url"));
        offer.finish();
    }

    /**
     * Ready callbacks so far: 1 after the adapter's first load, 2 after the load that follows
     * closing its offer.
     */
    int offersReady;

    @Test
    public void run() throws Exception
    {
        PretioServices services = PretioServices.start();
        Bundle metadata = new Bundle();
        metadata.putString("fgl.pretio.apikey", "example-key");
        metadata.putString("fgl.pretio.appcategory", "games");
        // Test mode off, so the special offer adapter loads from the local offer service rather
        // than a sample.
        metadata.putBoolean("fgl.pretio.testmode", false);
        metadata.putBoolean("fgl.heyzap.rewarded_enable", true);
        // CommonHeyzap starts HeyZap only when this publisher id is present, and the adapter also
        // reads rewarded_enable.
        metadata.putString("fgl.heyzap.publisher_id", "example-publisher");
        Activity app = TestHost.startApp(metadata);

        print("Offers:");
        PretioAd ad = new PretioAd(app);
        // PretioAd gets its key and category from initialize, so this part works without the
        // meta-data.
        ad.initialize("example-key", "games");
        ad.setEventListener(new PretioEventListener()
        {
            public void onAdLoaded(String placementId) { print("  loaded: " + placementId); }
            public void onAdDisplayed(String placementId) { print("  displayed: " + placementId); }
            public void onAdDismissed(String placementId) { print("  dismissed: " + placementId); }
            public void onAdError(String placementId) { print("  error: " + placementId); }
        });
        ad.loadAd("level_end");
        ad.loadAd("main_menu");
        waitFor(() -> ad.isAdLoaded("level_end") && ad.isAdLoaded("main_menu"));
        ad.showAd("level_end");
        showAndClose(app);

        // Set before the adapter is created, as the callback is static and events raised without
        // it are only logged.
        SpecialOfferSdk.setCallback(new SpecialOfferCallback()
        {
            public void onSpecialOfferLoading() { print("  loading"); }
            public void onSpecialOfferReady() { print("  ready"); offersReady++; }
            public void onSpecialOfferUnavailable() { print("  unavailable"); }
            public void onSpecialOfferShowing() { print("  showing"); }
            public void onSpecialOfferCompleted() { print("  completed"); }
            public void onSpecialOfferFailedToShow() { print("  failed to show"); }
        });
        print("Special offer adapter:");
        SpecialOfferPretio special = new SpecialOfferPretio();
        print("  " + special.getSdkName() + " " + special.getSdkVersion() + " (" + special.getSdkId() + ")");
        waitFor(() -> offersReady == 1);
        special.showSpecialOffer();
        showAndClose(app);
        waitFor(() -> offersReady == 2);

        print("Rewarded adapter:");
        RewardedHeyZap rewarded = new RewardedHeyZap();
        print("  " + rewarded.getSdkName() + " " + rewarded.getSdkVersion() + " (" + rewarded.getSdkId() + ")");
        // HeyZap answers the adapter's fetch on the main looper, which waitFor keeps running, so
        // the wait lets it become available.
        waitFor(() -> rewarded.isAvailable(Placement.DEFAULT, Trigger.USER_ACTION));
        rewarded.showRewardedAd(new RewardCallback()
        {
            public void onRewardedAdShowing() { print("  showing"); }
            public void onRewardedAdClicked() { print("  clicked"); }
            public void onRewardGranted(int rewardValue, RewardType rewardType) { print("  reward granted: " + rewardValue + " " + rewardType); }
            public void onRewardedAdCompleted() { print("  completed"); }
            public void onRewardedAdFailedToShow() { print("  failed to show"); }
        }, Placement.DEFAULT, Trigger.USER_ACTION);
        // Stopping takes down the server and the proxy, while the https proxy properties stay set
        // in this JVM.
        services.stop();
    }
}
