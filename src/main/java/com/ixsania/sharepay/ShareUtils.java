/*
 * Opens the one-key share sheet for a link. When a share completes, it shows a toast and reports
 * the shared title, image and link to the backend in the background. showShareSheet attaches a
 * ShareCallback that carries those same values. The callback's onComplete then sends them through
 * the AppConfig service's reportShare call.
 */
package com.ixsania.sharepay;

import android.content.Context;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ixsania.api.ApiClient;
import com.ixsania.api.AppConfig;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import okhttp3.ResponseBody;

public class ShareUtils {
    public static void showShareSheet(Context context, String title, String content, String iconUrl, String url) {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle(title);
        // titleUrl是标题的网络链接
        oks.setTitleUrl(url);
        // text是分享文本
        oks.setText(content);
        //分享网络图片
        oks.setImageUrl(iconUrl);
        // url是分享链接
        oks.setUrl(url);
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(url);
        oks.setSilent(true);
        // The callback keeps its own copies of title, icon and link, because the report is sent
        // only after the platform finishes sharing.
        oks.setCallback(new ShareCallback(context, title, iconUrl, url));
        oks.show(context);
    }

    /**
     * Holds the share details for the report; the context is used only for the toasts.
     */
    static class ShareCallback implements PlatformActionListener {
        private Context context;
        private String title;
        private String imageUrl;
        private String url;

        private ShareCallback(Context context, String title, String imageUrl, String url) {
            this.context = context;
            this.title = title;
            this.imageUrl = imageUrl;
            this.url = url;
        }

        /**
         * The report is subscribed on the io scheduler with an observer that ignores every event.
         * Its outcome, success or failure, therefore never reaches the user, who only sees the
         * success toast.
         */
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            Toast.makeText(this.context, "分享成功", Toast.LENGTH_SHORT).show();
            ApiClient.Companion.getInstance(AppConfig.Companion.getBaseUrl()).create(AppConfig.class)
                    .reportShare(title, imageUrl, url)
                    .subscribeOn(Schedulers.io()).subscribe(new Observer<ResponseBody>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(ResponseBody responseBody) {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            Toast.makeText(this.context, "分享失败", Toast.LENGTH_SHORT).show();
        }

        /**
         * A cancelled share shows no toast and sends no report.
         */
        @Override
        public void onCancel(Platform platform, int i) {

        }
    }
}
