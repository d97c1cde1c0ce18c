/*
 * Checks SplashActivity's two paths. When splash.json is served, it shows the image the server
 * names and opens MainActivity after three seconds on a controlled clock. When splash.json is
 * missing, it opens MainActivity at once. Both tests expect the splash to finish after starting
 * MainActivity.
 */
package com.ixsania;

import android.content.Intent;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixsania.view.MainActivity;
import com.ixsania.view.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestSupport {
    /**
     * Replaces RxJava's computation scheduler, so the splash delay passes only when the test
     * advances this clock.
     */
    private final TestScheduler clock = new TestScheduler();

    @After
    public void resetRx() {
        // Reset so that later tests get RxJava's real schedulers back.
        RxJavaPlugins.reset();
    }

    @Test
    public void showsServerImageThenOpensMainAfterThreeSeconds() {
        // Installed before the activity starts, so that the activity's timer is created on this
        // clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SimpleDraweeView image = splash.findViewById(R.id.iv);
        // The image URL arrives from a network call, so the test polls until the drawee has a
        // controller.
        waitUntil(() -> image.getController() != null);
        assertTrue(image.getController().toString().contains("uri=" + backend.url() + "splash.png"));

        // After two seconds nothing has started; one more second passes the three-second mark and
        // triggers the switch to MainActivity.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void opensMainAtOnceWhenNoSplash() {
        // With the file gone, the server has no splash answer and the activity moves on without
        // the delay. No test clock is installed here, so the test polls in real time.
        assertTrue(new File(site, "splash.json").delete());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(splash::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
