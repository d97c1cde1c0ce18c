package com.ixsania.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alipay.sdk.app.PayTask;
import com.gzsll.a.c_2;
import com.gzsll.a.d_2;
import com.ixsania.R;
import com.ixsania.bridge.JsBridge;
import com.ixsania.api.AppConfig;
import com.ixsania.view.view.X5WebView;
import com.orhanobut.logger.Logger;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;

/**
 * A simple [[Fragment]] subclass.
 * Use the [[WebViewFragment.Companion.newInstance]] factory method to
 * create an instance of this fragment.
 */
public final class WebViewFragment extends Fragment {
    /**
     * The Companion constructor is private, so this shared instance is the only way to reach
     * newInstance.
     */
    public static final Companion Companion = new Companion();
    private String url;
    /**
     * Stays null until onViewCreated runs; onPageStarted reaches it through getWebHelper to tag
     * its log with each page URL.
     */
    private JsBridge webHelper;
    /**
     * Created on the first lookup and keyed by boxed view id.
     */
    private HashMap viewCache;

    private final class PayWebViewClient extends d_2 {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.contains("alipay")) {
                WebViewFragment.dispatchPayUrl(WebViewFragment.this, url);
                return true;
            } else if (url == null || !url.startsWith("upwrp://")) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                try {
                    // startActivity throws if no installed app handles the link; the catch below
                    // then lets the web view load it as usual.
                    WebViewFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } catch (Exception e) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            try {

                Logger.d("onpageStart=" + url);

                // Shows the progress bar and tags the bridge's log with the new page URL; any
                // exception here is caught and ignored.
                ProgressBar progressbar = (ProgressBar) WebViewFragment.this.findCachedView(R.id.progressbar);
                progressbar.setVisibility(View.VISIBLE);
                JsBridge webHelper = WebViewFragment.getWebHelper(WebViewFragment.this);
                webHelper.setLogTag(url);
            } catch (Exception e) {
                e.getMessage();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The lookup returns null once the fragment has no view, so this check keeps a late
            // callback from failing.
            if (WebViewFragment.this.findCachedView(R.id.progressbar) != null) {
                ProgressBar progressbar = (ProgressBar) WebViewFragment.this.findCachedView(R.id.progressbar);
                progressbar.setVisibility(View.GONE);
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
            super.onReceivedSslError(view, sslErrorHandler, sslError);
            // Cancelling the handler stops the load on every SSL error.
            sslErrorHandler.cancel();
        }

        public PayWebViewClient(c_2 webView) {
            super(webView);
        }
    }

    /**
     * Logs each JavaScript alert, confirm and prompt, then leaves the dialog to the default
     * handling.
     */
    private final class LogWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.i("onJsAlert=", "onJsAlert");
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            Log.i("onJsConfirm=", "onJsConfirm");
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            Log.i("onJsPrompt=", "onJsPrompt");
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The URL is stored under "paramUrl", the same key onCreate reads; a null param1 makes the
         * fragment load the home URL.
         */
        public final WebViewFragment newInstance(String param1) {
            WebViewFragment fragment = new WebViewFragment();
            Bundle args = new Bundle();
            args.putString("paramUrl", param1);
            fragment.setArguments(args);
            return fragment;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, url stays null and onViewCreated falls back to the home URL.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            this.url = bundle.getString("paramUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_public, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() already returns the inflated layout here, so the lookup can find the web view.
        X5WebView mX5WebView = (X5WebView) findCachedView(R.id.mX5WebView);
        mX5WebView.setWebViewClient(new PayWebViewClient(mX5WebView));
        mX5WebView.setWebChromeClient(new LogWebChromeClient());
        this.webHelper = new JsBridge(getContext(), getActivity(), mX5WebView);
        // The clients and the bridge are set up before this load, so the first page start already
        // reaches both.
        mX5WebView.loadUrl(this.url != null ? this.url : AppConfig.Companion.getHomeUrl());

    }

    /**
     * The SDK reads an order from the link; if it finds none, the link just loads in the web view
     * instead.
     */
    private final void handlePayUrl(String payUrl) {
        final PayTask payTask = new PayTask(getActivity());
        final String orderInfo = payTask.fetchOrderInfoFromH5PayUrl(payUrl);
        if (!TextUtils.isEmpty(orderInfo)) {
            // The H5 payment runs off the UI thread; page changes are posted back to it.
            new Thread(new Runnable() {
                public final void run() {
                    // h5Pay runs on this worker thread, and its result decides the two follow-up
                    // steps below.
                    final com.alipay.sdk.j.a_2 result = payTask.h5Pay(orderInfo, true);
                    Logger.d(result.b());
                    // If b() returns "6001", the web view steps back one page.
                    if ("6001".equals(result.b())) {
                        FragmentActivity activity = WebViewFragment.this.getActivity();
                        // Null once the user has left the screen: the page is gone.
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            public final void run() {
                                ((X5WebView) WebViewFragment.this.findCachedView(R.id.mX5WebView)).goBack();
                            }
                        });
                    }
                    // If a() is not empty, the web view then loads that string as a URL.
                    if (!TextUtils.isEmpty(result.a())) {
                        Logger.d(result.a());
                        FragmentActivity activity = WebViewFragment.this.getActivity();
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            public final void run() {
                                ((X5WebView) WebViewFragment.this.findCachedView(R.id.mX5WebView)).loadUrl(result.a());
                            }
                        });
                    }
                }
            }).start();
            // Returns right away; the worker thread finishes the payment on its own.
            return;
        }
        ((X5WebView) findCachedView(R.id.mX5WebView)).loadUrl(payUrl);
    }

    public void clearViewCache() {

        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Static entry point that PayWebViewClient uses to reach the private handlePayUrl.
     */
    public static final void dispatchPayUrl(WebViewFragment webViewFragment, String payUrl) {
        webViewFragment.handlePayUrl(payUrl);
    }

    // Looks up views by id once and keeps them until the view is destroyed.
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View root = getView();
            // With no view, null is returned and nothing is cached, so a later call looks again.
            if (root == null) {
                view = null;
            } else {
                view = root.findViewById(id);
                // A null from findViewById is stored too, but get then returns null, so the next
                // call searches the layout again.
                viewCache.put(Integer.valueOf(id), view);
            }
        }
        return view;
    }

    /**
     * Returns null if called before onViewCreated.
     */
    public static final JsBridge getWebHelper(WebViewFragment webViewFragment) {
        return webViewFragment.webHelper;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here keeps views from the old layout from being returned after onCreateView
        // runs again.
        clearViewCache();
    }
}
