/*
 * Drives PretioAd against the local offer and IP services. Each test starts the services and an
 * app without meta-data, and builds an ad whose listener records each event as a kind plus
 * placement string. It then asserts on those strings, on the forms the offer service received and
 * on isAdLoaded. The cases cover what a load posts, how an error or test mode changes the loaded
 * state, which setups count as ready, and how a show opens and closes the offer activity.
 */
package com.sysafen.api.pretio;

import static com.sysafen.TestHost.openStartedOffer;
import static com.sysafen.TestHost.startApp;
import static com.sysafen.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sysafen.stubs.PretioServices;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PretioAdTest
{
    private PretioServices services;
    private Activity app;
    /**
     * Thread-safe, since waitFor polls its size while the listener adds to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception
    {
        services = PretioServices.start();
        app = startApp(null);
    }

    @After
    public void stop() throws Exception
    {
        services.stop();
    }

    private PretioAd newAd(android.content.Context context)
    {
        PretioAd ad = new PretioAd(context);
        ad.setEventListener(new PretioEventListener()
        {
            public void onAdLoaded(String placementId) { events.add("loaded " + placementId); }
            public void onAdDisplayed(String placementId) { events.add("displayed " + placementId); }
            public void onAdDismissed(String placementId) { events.add("dismissed " + placementId); }
            public void onAdError(String placementId) { events.add("error " + placementId); }
        });
        return ad;
    }

    /**
     * Waits for any new event, loaded or error alike, and fails the test when none comes within
     * the 10 s of waitFor.
     */
    private void load(PretioAd ad, String placement) throws InterruptedException
    {
        int before = events.size();
        ad.loadAd(placement);
        assertTrue(waitFor(() -> events.size() > before));
    }

    private Map<String, String> lastRequest()
    {
        return services.requests.get(services.requests.size() - 1);
    }

    @Test
    public void loadsEachPlacementWithTheDeviceForm() throws Exception
    {
        PretioAd ad = newAd(app);
        ad.initialize("key-1", "games");
        ad.loadAd("p1");
        ad.loadAd("p2");
        // Both loads run at once and may finish in either order, so the checks use contains and
        // accept either placement in the first form.
        assertTrue(waitFor(() -> events.size() == 2));

        assertTrue(events.contains("loaded p1") && events.contains("loaded p2"));
        assertTrue(ad.isAdLoaded("p1") && ad.isAdLoaded("p2"));
        Map<String, String> first = services.requests.get(0);
        assertEquals("games", first.get("category"));
        assertEquals(app.getPackageName(), first.get("sub_id"));
        assertEquals("unknown", first.get("device_id"));
        // The IP lookup answers with the caller's loopback address, which lands in ip.
        assertEquals("127.0.0.1", first.get("ip"));
        assertTrue(first.get("sub_id2").equals("p1") || first.get("sub_id2").equals("p2"));

        // a later load sends the user id kept in private preferences
        load(ad, "p1");
        String kept = app.getSharedPreferences("FGL_pretio_preferences", Activity.MODE_PRIVATE).getString("user_id_str", null);
        assertEquals(36, kept.length());
        assertEquals(kept, lastRequest().get("user_id"));
    }

    @Test
    public void errorDropsTheCachedPayload() throws Exception
    {
        PretioAd ad = newAd(app);
        ad.initialize("key-1", "games");
        load(ad, "p1");
        // With the services down the second load of p1 ends in an error, which must also clear the
        // payload the first load kept.
        services.stop();

        load(ad, "p1");

        assertEquals("error p1", events.get(1));
        assertFalse(ad.isAdLoaded("p1"));
    }

    @Test
    public void testModeSendsFixedPlaceAndFallsBackToTheSampleOffer() throws Exception
    {
        PretioAd ad = newAd(app);
        ad.initialize("key-1", "games");
        // Test mode puts fixed location, address and country values in the form, and with the
        // services stopped p2 still ends loaded.
        ad.setTestMode(true);
        load(ad, "p1");
        assertEquals("39.758948", lastRequest().get("lat"));
        assertEquals("-84.191607", lastRequest().get("lng"));
        assertEquals("203.0.113.49", lastRequest().get("ip"));
        assertEquals("us", lastRequest().get("country_code"));

        services.stop();
        load(ad, "p2");

        assertEquals("loaded p2", events.get(1));
        assertTrue(ad.isAdLoaded("p2"));
    }

    @Test
    public void readinessNeedsActivityInitializeAndUrl() throws Exception
    {
        PretioAd notInitialized = newAd(app);
        notInitialized.loadAd("p1");
        // Checked at once with no wait: an uninitialized ad refuses the load without posting or
        // raising an event.
        assertTrue(services.requests.isEmpty() && events.isEmpty());
        assertFalse(notInitialized.isAdLoaded("p1"));

        PretioAd withoutActivity = newAd(app.getApplicationContext());
        withoutActivity.initialize("key-1", "games");
        load(withoutActivity, "p1");
        assertEquals("loaded p1", events.get(0));
        // An application context gets a loaded event yet is not ready, so readiness also needs an
        // activity; a payload with code 200 and no url is not ready either.
        assertFalse(withoutActivity.isAdLoaded("p1"));

        PretioAd ad = newAd(app);
        ad.initialize("key-1", "games");
        ad.onAdLoaded("p1", "{\"code\":200}");
        assertFalse(ad.isAdLoaded("p1"));
    }

    @Test
    public void showOpensTheOfferAndFinishReportsDismissed() throws Exception
    {
        PretioAd ad = newAd(app);
        ad.initialize("key-1", "games");
        load(ad, "p1");

        // A placement that never loaded starts no activity; p1 then reports displayed as the
        // second event and starts the offer activity with the placement and its payload url.
        ad.showAd("unloaded");
        assertNull(shadowOf(app).peekNextStartedActivity());

        ad.showAd("p1");
        assertEquals("displayed p1", events.get(1));
        PretioActivity offer = openStartedOffer(app);
        Intent intent = offer.getIntent();
        assertEquals(PretioActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("p1", intent.getStringExtra("fgl_pretio_placement"));
        String url = intent.getStringExtra("fgl_pretio_url");
        // The offer service builds this url from the key in the request path and the form's
        // sub_id2, so key-1 and p1 appear in it.
        assertTrue(url, url.startsWith("https://offers.pretio.in/publishers/key-1/offers/p1?"));

        // The content view's first child is a layout whose first child is the WebView; changing
        // that nesting breaks these casts.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) offer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // a link stays inside the offer's view
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://offers.pretio.in/next"));
        assertEquals("https://offers.pretio.in/next", shadowOf(web).getLastLoadedUrl());

        offer.finish();
        assertEquals("dismissed p1", events.get(2));
    }
}
