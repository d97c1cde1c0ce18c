/* Stand-in for Alipay's H5 pay result (see PayTask): a() the return URL, b() the result code. */
package com.alipay.sdk.j;

public class a_2 {
    private final String resultCode;
    private final String returnUrl;

    public a_2(String resultCode, String returnUrl) {
        this.resultCode = resultCode;
        this.returnUrl = returnUrl;
    }

    public String a() {
        return returnUrl;
    }

    public String b() {
        return resultCode;
    }
}
