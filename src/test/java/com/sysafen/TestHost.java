package com.sysafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sysafen.api.pretio.PretioActivity;
import com.sysafen.enhance.Enhance;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Plays the app under Robolectric for the tests and the example.
 */
public final class TestHost
{
    /** Starts an app activity with the given manifest meta-data and hands it to Enhance. */
    public static Activity startApp(Bundle metadata)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metadata;
        Enhance.initialize(activity);
        return activity;
    }

    /** Runs the main looper until the condition holds, for 10 s at most; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Opens the PretioActivity that the app started last. */
    public static PretioActivity openStartedOffer(Activity app)
    {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PretioActivity.class, intent).setup().get();
    }
}
