/*
 * Base class for the Robolectric tests. Before each test it copies the sample site into a
 * temporary folder, starts a Backend on it, and points both AppConfig's baseUrl and c_2's
 * updateUrl at that server. After each test it closes the server and clears any pay answer. Its
 * helpers start MainActivity, reach its web view and that view's shadow, call bridge handlers as a
 * page would, and poll for results that arrive from background threads.
 */
package com.ixsania;

import android.os.Looper;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.facebook.soloader.SoLoader;
import com.gzsll.a.c_2;
import com.ixsania.api.AppConfig;
import com.ixsania.view.MainActivity;
import com.ixsania.view.view.X5WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in on a copy of stubs/sample and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected File site;
    protected Backend backend;

    @Before
    public void startBackend() throws IOException {
        // Each test gets its own copy to overwrite or delete. Only the top level is copied:
        // Files.copy turns a subfolder into an empty directory. If stubs/sample is missing from
        // the working directory, listFiles returns null and the loop fails here.
        site = folder.newFolder("site");
        for (File file : new File("stubs/sample").listFiles()) {
            Files.copy(file.toPath(), new File(site, file.getName()).toPath());
        }
        backend = new Backend(site);
        // Set before any activity starts, so every Retrofit call and every homeUrl read in the
        // test use this server's address.
        AppConfig.Companion.setBaseUrl(backend.url());
        com.baidu.autoupdatesdk.c_2.updateUrl = backend.url() + "update.json";
        SoLoader.setInTestMode();
    }

    @After
    public void stopBackend() {
        backend.close();
        // Cleared so an answer set by one test never reaches the next.
        PayTask.setAnswer(null);
    }

    protected void writeSiteFile(String name, String content) throws IOException {
        Files.write(new File(site, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The limit is ten seconds of wall time. The condition is checked after each idle, so a
        // condition that is already true returns after one pass; waitUntil(() -> true) uses this
        // to drain the main looper once.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep gives network and worker threads time to post their results
                // before the next idle runs them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static WebView webView(MainActivity activity) {
        // The cast assumes the X5WebView's getView returns an android.webkit.WebView, which lets
        // the tests use Robolectric's web view shadow.
        return (WebView) ((X5WebView) activity.findViewById(R.id.mX5WebView)).getView();
    }

    protected static ShadowWebView shadowWebView(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    /** Calls a bridge handler the way the page does. */
    protected static void callBridge(MainActivity activity, String name, String data) {
        // Looked up by the name the page's script uses. The id cb1 is what later answers to the
        // page carry back.
        c_2.Bridge bridge = (c_2.Bridge) shadowWebView(activity).getJavascriptInterface("WebViewJavascriptBridge");
        bridge.callHandler(name, data, "cb1");
        // Idling afterwards runs any main-thread work the handler posted, so callers can assert
        // straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
