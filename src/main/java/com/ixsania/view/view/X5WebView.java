/*
 * Applies this app's web settings to every instance, whichever constructor is used, right after
 * the parent constructor runs. It turns on JavaScript, DOM storage, app cache and geolocation with
 * private storage folders, and appends a marker to the user agent. With no network it switches to
 * cache-first loading and shows a toast. It also syncs cookies and marks long clicks as handled.
 */
package com.ixsania.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.blankj.utilcode.util.NetworkUtils;
import com.gzsll.a.c_2;
import com.ixsania.R;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.utils.TbsLog;

import java.io.File;

/**
 * Web view with the app's default settings applied.
 */
public final class X5WebView extends c_2 {

    @SuppressLint({"SetJavaScriptEnabled"})
    private final void configureSettings(Context context) {
        WebSettings webSetting = getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setDisplayZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        removeJavascriptInterface("searchBoxJavaBridge_");
        webSetting.setGeolocationEnabled(true);
        // Long.MAX_VALUE sets no size limit on the app cache.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        // Mode 0 is Context.MODE_PRIVATE, so the folder belongs to this app only.
        File dir = context.getDir("appcache", 0);
        webSetting.setAppCachePath(dir.getPath());
        File dir2 = context.getDir("databases", 0);
        webSetting.setDatabasePath(dir2.getPath());
        File dir3 = context.getDir("geolocation", 0);
        webSetting.setGeolocationDatabasePath(dir3.getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        StringBuilder sb = new StringBuilder();
        // The marker is appended with no separator, e.g. "...Mobile Safari/537.36APP-Android".
        webSetting.setUserAgentString(sb.append(webSetting.getUserAgentString()).append("APP-Android").toString());
        long currentTimeMillis = System.currentTimeMillis();
        // The network is checked only once, at construction; a connection that comes back later
        // does not change the cache mode.
        if (!NetworkUtils.isConnected()) {
            WebSettings settings = getSettings();
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            Toast.makeText(context, context.getString(R.string.net_error), Toast.LENGTH_SHORT).show();
        }
        // Only the connectivity check and toast fall between the two time readings.
        TbsLog.d("time-cost", "cost time: " + (System.currentTimeMillis() - currentTimeMillis));
        // createInstance must run before getInstance, or there is no manager to sync.
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().sync();
        // Returning true from the shared listener marks each long press on the page as already
        // handled.
        setOnLongClickListener(NoOpLongClickListener.instance);
    }

    public X5WebView(Context context) {
        super(context);
        configureSettings(context);
    }

    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        configureSettings(context);
    }

    public X5WebView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        configureSettings(context);
    }
}
