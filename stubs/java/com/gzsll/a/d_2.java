/* Stand-in for the JS bridge library's web view client (see c_2), made for one bridge web view. */
package com.gzsll.a;

import com.tencent.smtt.sdk.WebViewClient;

public class d_2 extends WebViewClient {
    protected final c_2 webView;

    public d_2(c_2 webView) {
        this.webView = webView;
    }
}
