/*
 * Small UI and URL helpers: a centered short toast, prefixing relative paths with the configured
 * base URL, and formatting byte counts.
 */
package com.ixsania.download;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.ixsania.api.AppConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class UtilsKt {
    public static final Toast showToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        return toast;
    }

    /**
     * The URL is returned unchanged if it contains the base URL, "http" or "www". Otherwise the
     * base URL is prepended, e.g. "/a.html" becomes base + "/a.html".
     */
    public static final String prependBaseUrl(String url) {
        return !url.contains(AppConfig.Companion.getBaseUrl()) && !url.contains("http") && !url.contains("www") ? AppConfig.Companion.getBaseUrl() + url : url;
    }

    /**
     * Rounds up to two decimals. Above 1 MB it gives megabytes, e.g. 3145728 gives "3.0M". Exactly
     * 1048576 gives "1024.0K", and 2048 gives "2.0K".
     */
    public static final String formatFileSize(long size) {
        BigDecimal bd = new BigDecimal(size);
        BigDecimal mb = bd.divide(new BigDecimal(1048576), 2, RoundingMode.UP);
        float mbSize = mb.floatValue();
        if(mbSize > 1) {
            return mbSize +"M";
        } else {
            BigDecimal kb = bd.divide(new BigDecimal(1024), 2, RoundingMode.UP);
            return kb.floatValue()+"K";
        }
    }
}
