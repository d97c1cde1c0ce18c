/*
 * Shows a splash image fetched from the backend, then opens MainActivity after three seconds; if
 * the fetch fails, MainActivity opens at once. The request and the timer share one
 * CompositeDisposable that onDestroy disposes, so neither can launch MainActivity after the splash
 * is destroyed.
 */
package com.ixsania.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixsania.R;
import com.ixsania.api.ApiClient;
import com.ixsania.api.AppConfig;
import com.ixsania.model.SplashData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class SplashActivity extends AppCompatActivity {
    private HashMap viewCache;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        this.loadSplashImage();
    }

    @Override
    protected void onDestroy() {
        this.disposables.dispose();
        super.onDestroy();
    }

    private final void scheduleCountdown() {
        // Observable.timer emits on RxJava's computation scheduler by default, so
        // launchMainActivity runs off the main thread here.
        this.disposables.add(Observable.timer(3L, TimeUnit.SECONDS).subscribe((Consumer)(new Consumer<Long>() {
            @Override
            public final void accept(Long it) {
                SplashActivity.this.launchMainActivity();
            }
        })));
    }

    /**
     * The request runs on io and results arrive on the main thread, where the image is set. The
     * countdown starts only after a successful response, so a slow response makes the splash last
     * longer.
     */
    private final void loadSplashImage() {
        this.disposables.add(ApiClient.Companion.getInstance(AppConfig.Companion.getBaseUrl())
                .create(AppConfig.class).getSplash()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer)(new Consumer<SplashData>() {
                    @Override
                    public final void accept(SplashData splashData) {
                        ((SimpleDraweeView)SplashActivity.this.findCachedView(R.id.iv))
                                .setImageURI(Uri.parse(splashData.getData().getImageUrl()));
                        SplashActivity.this.scheduleCountdown();
                    }
                }), (Consumer)(new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable it) {
                        SplashActivity.this.launchMainActivity();
                    }
                })));
    }

    private final void launchMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the splash, so pressing back from MainActivity does not return to it.
        finish();
    }

    /**
     * Caches findViewById results by id. A null result is stored but looked up again on the next
     * call.
     */
    public View findCachedView(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(Integer.valueOf(id));
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }
}
