/*
 * Activity with no layout that passes its starting intent to the WeChat SDK; for a response, the
 * SDK calls onResp. onResp rebroadcasts the result code within this process and finishes the
 * activity at once, so the user returns to the screen that started the payment.
 */
package com.ixsania.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat starts this with its pay answer; JsBridge hears it as a local broadcast. */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String ACTION_PAY_RESULT = "com.ixsania.action.PAY_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent(ACTION_PAY_RESULT);
        // Only the error code is sent, under the extra key errCode; receivers register for
        // ACTION_PAY_RESULT with the local broadcast manager to get it.
        intent.putExtra("errCode", resp.errCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
