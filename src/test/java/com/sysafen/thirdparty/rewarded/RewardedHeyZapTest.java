/*
 * Tests the HeyZap rewarded adapter, one fresh app per adapter. A show after the first fetch plays
 * through, a show before it fails, and the adapter is not available when disabled or without a
 * publisher id. After the first two shows it becomes available again, so it fetches anew.
 */
package com.sysafen.thirdparty.rewarded;

import static com.sysafen.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.sysafen.TestHost;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.enhance.sdks.implementation.rewarded.Trigger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedHeyZapTest
{
    private final List<String> events = new ArrayList<>();
    private final RewardCallback callback = new RewardCallback()
    {
        public void onRewardedAdShowing() { events.add("showing"); }
        public void onRewardedAdClicked() { events.add("clicked"); }
        public void onRewardGranted(int rewardValue, RewardType rewardType) { events.add("granted " + rewardValue + " " + rewardType); }
        public void onRewardedAdCompleted() { events.add("completed"); }
        public void onRewardedAdFailedToShow() { events.add("failed"); }
    };

    /**
     * The app comes first so that Enhance holds it, with this meta-data, by the time the adapter
     * is created.
     */
    private static RewardedHeyZap startAdapter(boolean enabled, String publisherId)
    {
        Bundle metadata = new Bundle();
        metadata.putBoolean("fgl.heyzap.rewarded_enable", enabled);
        metadata.putString("fgl.heyzap.publisher_id", publisherId);
        TestHost.startApp(metadata);
        return new RewardedHeyZap();
    }

    private boolean available(RewardedHeyZap adapter)
    {
        return adapter.isAvailable(Placement.DEFAULT, Trigger.USER_ACTION);
    }

    @Test
    public void showsAFetchedAdAndFetchesTheNext() throws Exception
    {
        RewardedHeyZap adapter = startAdapter(true, "pub-1");
        assertTrue(waitFor(() -> available(adapter)));

        adapter.showRewardedAd(callback, Placement.DEFAULT, Trigger.USER_ACTION);

        // The whole show arrives inside showRewardedAd, so no wait is needed; the reward comes
        // through as 0 ITEM.
        assertEquals(List.of("showing", "granted 0 ITEM", "completed"), events);
        assertTrue(waitFor(() -> available(adapter)));
    }

    @Test
    public void showBeforeTheFetchAnsweredFailsAndFetches() throws Exception
    {
        RewardedHeyZap adapter = startAdapter(true, "pub-1");

        // No looper has run yet, so the fetch has not answered and the show fails.
        adapter.showRewardedAd(callback, Placement.DEFAULT, Trigger.EVENT);

        assertEquals(List.of("failed"), events);
        assertTrue(waitFor(() -> available(adapter)));
    }

    @Test
    public void notEnabledOrNotConfiguredFailsToShow() throws Exception
    {
        // List.of builds both adapters before the loop, so the second app, enabled but without a
        // publisher id, stays in Enhance for both checks.
        for (RewardedHeyZap adapter : List.of(startAdapter(false, "pub-1"), startAdapter(true, null)))
        {
            // Idling lets any posted fetch answer first, so false means unavailable rather than
            // not yet fetched.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(available(adapter));
            adapter.showRewardedAd(callback, Placement.DEFAULT, Trigger.USER_ACTION);
        }
        assertEquals(List.of("failed", "failed"), events);
    }
}
