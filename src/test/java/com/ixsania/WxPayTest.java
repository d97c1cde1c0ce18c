/*
 * Tests the page's "wxpay" bridge call against a WeChat reply built the way the WeChat SDK sends
 * one. A PayResp is packed into a Bundle and sent by MMessageActV2 to WXPayEntryActivity, and
 * Robolectric's recorded intent is then used to create that activity. Each test checks only what
 * reached the main web view or the toast.
 */
package com.ixsania;

import android.app.Application;
import android.os.Bundle;

import com.ixsania.view.MainActivity;
import com.ixsania.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WxPayTest extends AppTestSupport {
    private static final String ORDER = "{\"appid\": \"wx0123456789\", \"partnerid\": \"1900000109\", \"prepayid\": \"wx2017\","
            + " \"package\": \"Sign=WXPay\", \"noncestr\": \"5K8264ILTKCH16CQ\", \"timestamp\": \"1412000000\","
            + " \"sign\": \"C380BEC2BFD727A4B6845133519F3AD6\", \"return_url\": \"pay/return\"}";

    /** The page asks for WeChat pay, then WeChat answers as it does, through WXPayEntryActivity. */
    private MainActivity payAndAnswer(int errCode) {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = startMain();
        // Gives the web view history, so a cancel that steps back has a page to go back to; the
        // cancel test counts that goBack.
        shadowWebView(activity).setCanGoBack(true);
        callBridge(activity, "wxpay", ORDER);

        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // WeChat puts this token on its own replies, and the SDK's handleIntent ignores intents
        // that lack it.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=wx0123456789";
        // Under Robolectric the explicit intent is only recorded, not run, which is why
        // getNextStartedActivity picks it up below.
        MMessageActV2.send(app, args);
        // Only create() runs, so the reply must be handled in onCreate for the asserts to see it.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
        assertTrue(entry.isFinishing());
        waitUntil(() -> true);
        return activity;
    }

    @Test
    public void withoutWeChatToasts() {
        callBridge(startMain(), "wxpay", ORDER);
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidAnswerLoadsReturnUrl() {
        MainActivity activity = payAndAnswer(0);
        assertEquals(backend.url() + "pay/return", shadowWebView(activity).getLastLoadedUrl());
        assertEquals(0, shadowWebView(activity).getGoBackInvocations());
    }

    @Test
    public void cancelledAnswerStepsBack() {
        // -2 is the SDK's user-cancel code (BaseResp.ErrCode.ERR_USER_CANCEL); the 0 used for the
        // paid case is ERR_OK.
        MainActivity activity = payAndAnswer(-2);
        assertEquals(1, shadowWebView(activity).getGoBackInvocations());
    }
}
