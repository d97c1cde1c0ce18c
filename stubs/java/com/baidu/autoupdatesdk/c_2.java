/*
 * Stand-in for the update SDK's check (not served by any registry), written from the app's calls.
 * It reads the newest version's info from the update server as JSON
 * {"versionCode", "versionName", "url", "size", "changeLog"}, compares its version code with the
 * installed app's and calls back on the main thread with the info when it is newer, else with null.
 */
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class c_2 {
    /** Where the update info is read; runs and tests point it at their own server. */
    public static volatile String updateUrl = "http://127.0.0.1/update.json";

    private c_2() {
    }

    public static void a(final Context context, final d_2 callback, boolean silent) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                a_2 newer = null;
                try {
                    JSONObject json = new JSONObject(read(updateUrl));
                    long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    if (json.getLong("versionCode") > installed) {
                        newer = new a_2(json.getString("versionName"), json.getString("url"),
                                json.getLong("size"), json.optString("changeLog"));
                    }
                } catch (Exception e) {
                    e.printStackTrace(); // no update to offer
                }
                final a_2 info = newer;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.a(info, null);
                    }
                });
            }
        }).start();
    }

    private static String read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
