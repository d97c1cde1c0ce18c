/*
 * Runs the app's real start-up inside one test. The launcher intent's activity is built through
 * launch, and the splash image URI is pulled from the text of the drawee's controller. After the
 * splash finishes, the intent it started is launched the same way and the web view's last load is
 * read from its shadow.
 */
package com.ixsania;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixsania.view.view.X5WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): Robolectric hosts the app. With the backend stand-in serving stubs/sample
 * on 127.0.0.1, the real Application starts the manifest's launcher activity; the splash time
 * passes and what the screen shows is printed. Run with: mvn -B test -Dtest=StartApp
 */
public class StartApp extends AppTestSupport {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so the test follows whichever activity is marked as the
        // launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = launch(launch);
        SimpleDraweeView image = splash.findViewById(R.id.iv);
        // Stops when the image controller appears or the splash finishes without one, whichever
        // happens first.
        waitUntil(() -> image.getController() != null || splash.isFinishing());
        // String.valueOf turns a null controller into the text null, which the pattern cannot
        // match, so none is printed. Otherwise the text after uri= up to the next comma or brace
        // is taken as the URI.
        Matcher uri = Pattern.compile("uri=([^,}]+)").matcher(String.valueOf(image.getController()));
        System.out.println("Splash image: " + (uri.find() ? uri.group(1) : "none"));

        // No test clock is installed, so the splash delay runs in real time, within waitUntil's
        // ten-second limit.
        waitUntil(splash::isFinishing);
        Activity main = launch(shadowOf(splash).getNextStartedActivity());
        WebView webView = (WebView) ((X5WebView) main.findViewById(R.id.mX5WebView)).getView();
        System.out.println("Showing: " + main.getClass().getName());
        System.out.println("Web view loaded: " + shadowOf(webView).getLastLoadedUrl());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Builds whichever class the intent names, passing the intent along so its extras reach
        // the activity. asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
