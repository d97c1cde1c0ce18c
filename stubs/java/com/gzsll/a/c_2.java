/*
 * Stand-in for the JS bridge library's web view (not served by any registry), written from the
 * app's calls. The page reaches the handlers through one object, "WebViewJavascriptBridge":
 * WebViewJavascriptBridge.callHandler(name, data, callbackId). Handlers run on the main thread;
 * an answer goes back to the page as onBridgeResponse(callbackId, answer).
 */
package com.gzsll.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class c_2 extends WebView {
    /** A handler the page can call by name. */
    public interface c_3 {
        void a(Object data, d_2 responseCallback);
    }

    /** Sends a handler's answer back to the page. */
    public interface d_2 {
        void a(Object data);
    }

    private final Map<String, c_3> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public c_2(Context context) {
        super(context);
        addJavascriptInterface(new Bridge(), "WebViewJavascriptBridge");
    }

    public c_2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        addJavascriptInterface(new Bridge(), "WebViewJavascriptBridge");
    }

    public c_2(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        addJavascriptInterface(new Bridge(), "WebViewJavascriptBridge");
    }

    /** Registers the handler the page calls under this name. */
    public void a(String name, c_3 handler) {
        handlers.put(name, handler);
    }

    public final class Bridge {
        @JavascriptInterface
        public void callHandler(final String name, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    c_3 handler = handlers.get(name);
                    if (handler == null) {
                        return;
                    }
                    handler.a(data, new d_2() {
                        @Override
                        public void a(Object answer) {
                            evaluateJavascript("onBridgeResponse(" + JSONObject.quote(callbackId) + ","
                                    + JSONObject.quote(String.valueOf(answer)) + ")", null);
                        }
                    });
                }
            });
        }
    }
}
