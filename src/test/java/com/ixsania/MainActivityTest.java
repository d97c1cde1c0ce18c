/*
 * Drives MainActivity against the local server and checks how its WebViewFragment behaves. The
 * tests cover the home page load, offline settings, back-key order, page callbacks and SSL
 * refusal, Alipay cashier handling on a worker thread, URL routing, and the loginsuccess bridge
 * handler. Web view calls are read back through Robolectric's ShadowWebView rather than by
 * rendering pages.
 */
package com.ixsania;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.j.a_2;
import com.ixsania.api.AppConfig;
import com.ixsania.view.MainActivity;
import com.ixsania.view.WebViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestSupport {
    /**
     * A cashier URL that the app's WebViewClient passes to PayTask instead of loading; the three
     * pay tests use it.
     */
    private static final String CASHIER_URL = "https://mclient.alipay.com/cashier/mobilepay.htm?alipay_exterface_invoke_assign_target=invoke_1";

    @Test
    public void webViewFragmentLoadsHomeUrlWithAppSettings() {
        MainActivity activity = startMain();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        assertTrue(fragment instanceof WebViewFragment);
        WebView webView = webView(activity);
        // The user agent must end with APP-Android. Since the network is up by default, no toast
        // is expected.
        assertTrue(webView.getSettings().getUserAgentString().endsWith("APP-Android"));
        assertEquals(AppConfig.Companion.getHomeUrl(), shadowWebView(activity).getLastLoadedUrl());
        assertNull(ShadowToast.getLatestToast());

        // commitNow runs the replace synchronously, so the new fragment has already loaded its URL
        // by the next line.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_container, WebViewFragment.Companion.newInstance(backend.url() + "page.html")).commitNow();
        assertEquals(backend.url() + "page.html", shadowWebView(activity).getLastLoadedUrl());
    }

    @Test
    public void offlineUsesCacheAndToasts() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network set before start, the activity chooses its offline settings: the
        // test pins cache mode 1 and the net_error toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = startMain();
        assertEquals(1, webView(activity).getSettings().getCacheMode());
        assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyGoesBackInWebView() {
        MainActivity activity = startMain();
        shadowWebView(activity).setCanGoBack(true);
        // When the web view can go back, back steps once inside the page history and the activity
        // stays open.
        activity.onBackPressed();
        assertEquals(1, shadowWebView(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyTwiceWithinThreeSecondsFinishes() {
        MainActivity activity = startMain();
        // No clock moves between the two presses, so the second falls inside the exit window. The
        // first press only shows the toast.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyPopsFragmentBackStackFirst() {
        MainActivity activity = startMain();
        shadowWebView(activity).setCanGoBack(true);
        // executePendingTransactions makes the back stack entry exist before back is pressed. Back
        // then pops the fragment and does not step back in the web view, even though the web view
        // could.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, new Fragment()).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(0, shadowWebView(activity).getGoBackInvocations());
    }

    @Test
    public void pageEventsDriveProgressBarLogTagAndRefuseBadCertificates() {
        MainActivity activity = startMain();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View progressBar = activity.findViewById(R.id.progressbar);

        // onPageStarted shows the progress bar and sets the web helper's private logTag to the
        // page URL, which the test reads by reflection.
        client.onPageStarted(webView, backend.url() + "page.html", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        WebViewFragment fragment = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        assertEquals(backend.url() + "page.html", ReflectionHelpers.getField(WebViewFragment.getWebHelper(fragment), "logTag"));
        client.onPageFinished(webView, backend.url() + "page.html");
        assertEquals(View.GONE, progressBar.getVisibility());

        boolean[] cancelled = {false};
        // The handler only records that cancel was called, and the SSL error passed is null, so
        // the test passes only if the client cancels without reading the error.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void alipayCashierUrlGoesToPayTaskAndUnpaidStepsBack() {
        MainActivity activity = startMain();
        WebView webView = webView(activity);
        shadowOf(webView).setCanGoBack(true);
        // True means the client took the URL itself. The pay call finishes on another thread, so
        // the test polls for the back step. The home URL stays the last load because the cashier
        // page is never loaded.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, CASHIER_URL));
        waitUntil(() -> shadowOf(webView).getGoBackInvocations() == 1);
        assertEquals(AppConfig.Companion.getHomeUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void paidAlipayAnswerLoadsReturnUrl() {
        // The answer is built from "9000" and the paid.html URL; with it, the test expects that
        // URL to load and no back step.
        PayTask.setAnswer(new a_2("9000", backend.url() + "paid.html"));
        MainActivity activity = startMain();
        WebView webView = webView(activity);
        shadowOf(webView).setCanGoBack(true);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, CASHIER_URL);
        waitUntil(() -> (backend.url() + "paid.html").equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void payAnswerAfterTheUserLeftDoesNotCrash() throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // b() is overridden so that the first thread to call it records itself, installs a handler
        // that stores any uncaught exception, and blocks on the latch. compareAndSet means only
        // that first call blocks.
        PayTask.setAnswer(new a_2("6001", backend.url() + "paid.html") {
            @Override
            public String b() {
                if (worker.compareAndSet(null, Thread.currentThread())) {
                    Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
                    try {
                        left.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return super.b();
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = webView(controller.get());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, CASHIER_URL);
        waitUntil(() -> worker.get() != null);
        // The activity is torn down while the worker is blocked, and only then is the worker
        // released, so the pay answer arrives after onDestroy. join waits for the worker thread to
        // end, and a null crash means nothing it did afterwards threw.
        controller.pause().stop().destroy();
        left.countDown();
        worker.get().join();
        assertNull(crash.get());
    }

    @Test
    public void urlRouting() {
        MainActivity activity = startMain();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // This URL contains alipay only in its query, not the cashier path, so the client loads it
        // in the web view itself and reports the URL as handled.
        String alipayPage = "https://www.example.com/help?from=alipay";
        assertTrue(client.shouldOverrideUrlLoading(webView, alipayPage));
        assertEquals(alipayPage, shadowOf(webView).getLastLoadedUrl());

        // A URL with a non-http scheme goes to the system as an ACTION_VIEW intent, with the URL
        // as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "upwrp://pay?tn=42"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("upwrp://pay?tn=42", view.getDataString());

        // A plain page on the app's own server is left to the web view, so the client returns
        // false.
        assertFalse(client.shouldOverrideUrlLoading(webView, backend.url() + "other.html"));
    }

    @Test
    public void loginSuccessStepsBack() {
        MainActivity activity = startMain();
        shadowWebView(activity).setCanGoBack(true);
        // The page's loginsuccess call makes the activity step back once in the web view.
        callBridge(activity, "loginsuccess", "{}");
        assertEquals(1, shadowWebView(activity).getGoBackInvocations());
    }
}
