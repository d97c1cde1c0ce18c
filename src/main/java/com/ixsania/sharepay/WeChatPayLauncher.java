/*
 * Starts a WeChat payment from an order object: the object's toString is parsed as JSON, and its
 * fields are copied into a PayReq sent through the WeChat open SDK. Null data does nothing, and a
 * toast replaces the payment when WeChat is not installed.
 */
package com.ixsania.sharepay;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatPayLauncher {

    public static void startPay(Context context, final Object data) {
        if (data != null) {
            Logger.d(data.toString());
            final IWXAPI iwxApi = WXAPIFactory.createWXAPI(context, null);
            if (!iwxApi.isWXAppInstalled()) {
                Toast.makeText(context, "您还没有安装微信", Toast.LENGTH_SHORT).show();
                return;
            }
            PayReq request = new PayReq();

            // The JSON keys must be the lowercase names read below. A missing key leaves the
            // matching PayReq field null.
            JSONObject jsonObject= JSONObject.parseObject(data.toString());
            String appId = jsonObject.getString("appid");
            String partnerId = jsonObject.getString("partnerid");
            String prepayId = jsonObject.getString("prepayid");
            String packageValue = jsonObject.getString("package");
            String nonceStr = jsonObject.getString("noncestr");
            String timeStamp = jsonObject.getString("timestamp");
            String sign = jsonObject.getString("sign");

            // The request is sent only if registering the app id succeeds; otherwise the method
            // returns without any feedback.
            if (iwxApi.registerApp(appId)) {
                request.appId = appId;
                request.partnerId = partnerId;
                request.prepayId = prepayId;
                request.packageValue = packageValue;
                request.nonceStr = nonceStr;
                request.timeStamp = timeStamp;
                request.sign = sign;
                iwxApi.sendReq(request);
            }
        }
    }
}
