/*
 * Tests the Pretio special offer adapter against the local offer service. Each case starts the
 * services, points the shared special offer callback at this test's event list, and starts an app
 * whose meta-data sets key, category and test mode. The cases cover a full load, show and reload,
 * a service that is down, a missing category, and test mode with no service.
 */
package com.sysafen.thirdparty.specialoffer;

import static com.sysafen.TestHost.openStartedOffer;
import static com.sysafen.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.sysafen.enhance.sdks.implementation.SpecialOfferSdk;
import com.sysafen.enhance.sdks.implementation.specialoffer.SpecialOfferCallback;
import com.sysafen.stubs.PretioServices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpecialOfferPretioTest
{
    private PretioServices services;
    /**
     * Thread-safe, since waitFor polls it while callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception
    {
        services = PretioServices.start();
        // The callback is static, so each test sets it anew; otherwise events would go to the list
        // of an earlier test instance.
        SpecialOfferSdk.setCallback(new SpecialOfferCallback()
        {
            public void onSpecialOfferLoading() { events.add("loading"); }
            public void onSpecialOfferReady() { events.add("ready"); }
            public void onSpecialOfferUnavailable() { events.add("unavailable"); }
            public void onSpecialOfferShowing() { events.add("showing"); }
            public void onSpecialOfferCompleted() { events.add("completed"); }
            public void onSpecialOfferFailedToShow() { events.add("failed"); }
        });
    }

    @After
    public void stop() throws Exception
    {
        services.stop();
    }

    private static Activity startApp(String apiKey, String category, boolean testMode)
    {
        Bundle metadata = new Bundle();
        metadata.putString("fgl.pretio.apikey", apiKey);
        metadata.putString("fgl.pretio.appcategory", category);
        metadata.putBoolean("fgl.pretio.testmode", testMode);
        return com.sysafen.TestHost.startApp(metadata);
    }

    @Test
    public void loadsShowsAndLoadsTheNextOffer() throws Exception
    {
        Activity app = startApp("key-1", "games", false);
        SpecialOfferPretio adapter = new SpecialOfferPretio();
        assertTrue(waitFor(adapter::isSpecialOfferReady));
        assertEquals(List.of("loading", "ready"), events);
        // The adapter loads under the placement Enhance_PostReward, sent as sub_id2.
        assertEquals("Enhance_PostReward", services.requests.get(0).get("sub_id2"));

        adapter.showSpecialOffer();
        assertEquals("showing", events.get(2));
        openStartedOffer(app).finish();

        // Finishing the offer gives completed and then a fresh loading and ready, six events in
        // all: loading, ready, showing, completed, loading, ready.
        assertTrue(waitFor(() -> events.size() == 6));
        assertEquals(List.of("completed", "loading", "ready"), events.subList(3, 6));
        assertTrue(adapter.isSpecialOfferReady());
    }

    @Test
    public void serviceDownIsUnavailable() throws Exception
    {
        startApp("key-1", "games", false);
        // Stopped before the adapter exists, so its first load fails and reports unavailable
        // instead of ready.
        services.stop();
        SpecialOfferPretio adapter = new SpecialOfferPretio();

        assertTrue(waitFor(() -> events.size() == 2));
        assertEquals(List.of("loading", "unavailable"), events);
        assertFalse(adapter.isSpecialOfferReady());
        adapter.showSpecialOffer();
        assertEquals("failed", events.get(2));
    }

    @Test
    public void notConfiguredNeverLoads()
    {
        // A null category leaves the adapter unconfigured: it raises no loading event and posts no
        // request, and a show only fails.
        startApp("key-1", null, false);
        SpecialOfferPretio adapter = new SpecialOfferPretio();

        assertFalse(adapter.isSpecialOfferReady());
        adapter.showSpecialOffer();
        assertEquals(List.of("failed"), events);
        assertTrue(services.requests.isEmpty());
    }

    @Test
    public void testModeFromMetadataLoadsTheSampleOffer() throws Exception
    {
        startApp("key-1", "games", true);
        // With test mode on, a load with no service answering still ends ready.
        services.stop();
        SpecialOfferPretio adapter = new SpecialOfferPretio();

        assertTrue(waitFor(adapter::isSpecialOfferReady));
        assertEquals(List.of("loading", "ready"), events);
    }
}
