/*
 * Application subclass whose onCreate initializes Fresco once per process, which Android runs
 * before any activity is created.
 */
package com.ixsania;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // SplashActivity's layout inflates a SimpleDraweeView, which needs Fresco.
        Fresco.initialize(this);
    }
}
