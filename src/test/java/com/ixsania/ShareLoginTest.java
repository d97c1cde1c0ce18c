/*
 * Calls the share and trustLogin bridge handlers as a page would. For a share, the tests check
 * which toast shows and what the server receives; for a login, which URL the web view loads and
 * which JavaScript answer goes back to the page. Requests that reach the server are read from
 * backend.requests, and the tests poll for them because they arrive from background threads.
 */
package com.ixsania;

import com.ixsania.api.AppConfig;
import com.ixsania.view.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ShareLoginTest extends AppTestSupport {
    @Test
    public void shareToastsAndReportsToServer() {
        MainActivity activity = startMain();
        // desc is sent, but the expected report carries only title, imageUrl (taken from icon) and
        // url.
        callBridge(activity, "share", "{\"title\": \"好文\", \"desc\": \"一读\", \"icon\": \"" + backend.url()
                + "icon.png\", \"url\": \"" + backend.url() + "post/1\"}");
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The server logs each request as its method, path, a space and the form body. The report
        // comes from a background call, so the test polls for it.
        String report = "POST /share title=好文&imageUrl=" + backend.url() + "icon.png&url=" + backend.url() + "post/1";
        waitUntil(() -> backend.requests.contains(report));
    }

    @Test
    public void shareWithDataThatIsNotJsonDoesNothing() {
        MainActivity activity = startMain();
        // Data that does not parse as JSON must produce neither a toast nor any POST to the
        // server.
        callBridge(activity, "share", "not json");
        assertNull(ShadowToast.getLatestToast());
        assertTrue(backend.requests.stream().noneMatch(request -> request.startsWith("POST")));
    }

    /** Logs in through the page's channel and returns the URL the web view then loads. */
    private String trustLogin(MainActivity activity, String channel) {
        // By default, the callback is a URL on the app's own server, which the login accepts.
        return trustLogin(activity, channel, backend.url() + "login");
    }

    private String trustLogin(MainActivity activity, String channel, String callback) {
        callBridge(activity, "trustLogin", "{\"channel\": \"" + channel + "\", \"callback\": \"" + callback + "\"}");
        return shadowWebView(activity).getLastLoadedUrl();
    }

    @Test
    public void trustLoginLoadsCallbackWithTokenAndAnswersPage() {
        MainActivity activity = startMain();
        String loaded = trustLogin(activity, "qq");
        // The callback URL gains an access_token of 32 hex digits and an openid made of the
        // platform prefix, QQ_ for qq, followed by 12 hex digits.
        assertTrue(loaded, loaded.matches("\\Q" + backend.url() + "login\\E\\?access_token=[0-9a-f]{32}&openid=QQ_[0-9a-f]{12}"));
        // The page is answered through onBridgeResponse, carrying callBridge's id cb1 and the
        // loaded URL as a quoted JSON string.
        assertEquals("onBridgeResponse(\"cb1\"," + JSONObject.quote(loaded) + ")", shadowWebView(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void trustLoginChannelsPickTheirPlatform() {
        MainActivity activity = startMain();
        // sina and weibo both map to the SinaWeibo_ prefix.
        assertTrue(trustLogin(activity, "sina").contains("&openid=SinaWeibo_"));
        assertTrue(trustLogin(activity, "weibo").contains("&openid=SinaWeibo_"));
        assertTrue(trustLogin(activity, "wechat").contains("&openid=Wechat_"));
        // A fresh activity is used so that its last load and last script start clean. A refused
        // login leaves the home URL loaded and sends no answer; this holds both for an unknown
        // channel and for a callback off the app's server.
        MainActivity other = startMain();
        assertEquals(AppConfig.Companion.getHomeUrl(), trustLogin(other, "github"));
        assertEquals(AppConfig.Companion.getHomeUrl(), trustLogin(other, "qq", "http://example.com/login"));
        assertNull(shadowWebView(other).getLastEvaluatedJavascript());
    }
}
