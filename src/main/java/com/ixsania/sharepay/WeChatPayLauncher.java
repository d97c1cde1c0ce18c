package com.ixsania.sharepay;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.f;
import com.tencent.b.b.h.a_2;
import com.tencent.b.b.h.d_2;

public class WeChatPayLauncher {

    public static void startPay(Context context, final Object data) {
        if (data != null) {
            f.a(data.toString());
            final a_2 iwxApi = d_2.a(context, null);
            if (!iwxApi.a()) {
                Toast.makeText(context, "您还没有安装微信", Toast.LENGTH_SHORT).show();
                return;
            }
            com.tencent.b.b.g.a_2 request = new com.tencent.b.b.g.a_2();

            JSONObject jsonObject= JSONObject.parseObject(data.toString());
            String appId = jsonObject.getString("appid");
            String partnerId = jsonObject.getString("partnerid");
            String prepayId = jsonObject.getString("prepayid");
            String packageValue = jsonObject.getString("package");
            String nonceStr = jsonObject.getString("noncestr");
            String timeStamp = jsonObject.getString("timestamp");
            String sign = jsonObject.getString("sign");

            if (iwxApi.a(appId)) {
                request.c = appId;
                request.d = partnerId;
                request.e = prepayId;
                request.h = packageValue;
                request.f = nonceStr;
                request.g = timeStamp;
                request.i = sign;
                iwxApi.a(request);
            }
        }
    }
}
