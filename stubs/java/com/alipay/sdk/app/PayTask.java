/*
 * Stand-in for Alipay's pay SDK (a billing service, not rebuilt; the served SDK can't take the
 * app's h5Pay call). It finds order info only in an Alipay cashier URL and answers every payment
 * unpaid (result code 6001, no return URL) unless a test's own call has set another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.j.a_2;

public class PayTask {
    private static volatile a_2 answer;

    /**
     * The activity is ignored here; Alipay's PayTask uses it to open the payment pages.
     */
    public PayTask(Activity activity) {
    }

    /** For tests only: the answer h5Pay gives; null goes back to unpaid. */
    public static void setAnswer(a_2 result) {
        answer = result;
    }

    public String fetchOrderInfoFromH5PayUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"mclient.alipay.com".equals(uri.getHost()) || uri.getPath() == null || !uri.getPath().startsWith("/cashier/")) {
            return "";
        }
        return uri.getEncodedQuery() == null ? "" : uri.getEncodedQuery();
    }

    public a_2 h5Pay(String orderInfo, boolean showLoading) {
        a_2 result = answer;
        return result != null ? result : new a_2("6001", "");
    }
}
