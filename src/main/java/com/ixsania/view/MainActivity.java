/*
 * Hosts the home web view fragment, checks for an app update at startup and guides the user
 * through downloading it. UpdateCallback builds a dialog from the returned info. Tapping update
 * stores the download URL and runs updateTask. updateTask starts the download once storage
 * permissions are held, or asks for them and re-enters through @AfterPermissionGranted.
 * startDownload swaps the button for a progress bar and hands the dialog to DownloadUpdater, which
 * dismisses it when the file is ready. Back presses go to the fragment stack, then web history,
 * then a double-press exit.
 */
package com.ixsania.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.autoupdatesdk.d_2;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.ixsania.R;
import com.ixsania.api.AppConfig;
import com.ixsania.download.DownloadUpdater;
import com.ixsania.download.UtilsKt;
import com.ixsania.view.view.ProgressBarUpdate;
import com.ixsania.view.view.X5WebView;

import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public final class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Time of the last back press that showed the exit toast. A second press within 3000 ms exits.
     */
    private long lastBackPressTime;
    /**
     * Set by the update button just before updateTask runs; startDownload reads it, possibly later
     * from the permission callback.
     */
    private String appUrl;
    /**
     * Created together with updateDialogView in UpdateCallback. startDownload relies on both, so
     * it works only after the dialog has been built.
     */
    private Dialog updateDialog;
    private View updateDialogView;
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.showHomeFragment(savedInstanceState);
        // UpdateCallback, passed here, builds the update dialog when its a method receives
        // non-null info.
        com.baidu.autoupdatesdk.c_2.a(this, new UpdateCallback(), false);
    }

    @AfterPermissionGranted(302)
    private final void updateTask() {
        if(EasyPermissions.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            this.startDownload();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            EasyPermissions.requestPermissions(this, this.getString(R.string.permission_storage), 302, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        }

    }

    /**
     * Adds the fragment only on a fresh start. After recreation the fragment manager restores the
     * existing one, and replacing it would build a second copy.
     */
    private final void showHomeFragment(Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            WebViewFragment fragment = WebViewFragment.Companion.newInstance(AppConfig.Companion.getBaseUrl());
            this.getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, fragment).commit();
        }

    }

    /**
     * Shows the progress bar and hides the update button. It then downloads under a timestamped
     * name such as 100sh<millis>.apk, so each attempt writes a new file. Any exception, e.g. from
     * a dialog view that was never created, is only printed.
     */
    private final void startDownload() {
        try {
            ProgressBarUpdate progressBar = (ProgressBarUpdate)this.updateDialogView.findViewById(R.id.number_progress_bar);
            progressBar.setVisibility(View.VISIBLE);
            Button btnUpdate = (Button)this.updateDialogView.findViewById(R.id.btn_update);
            btnUpdate.setVisibility(View.GONE);
            // The application context registers the completion receiver. This activity is passed
            // separately to watch the provider and start the installer.
            DownloadUpdater downloadUpdater = new DownloadUpdater(this.getApplicationContext());
            long nowMills = TimeUtils.getNowMills();
            downloadUpdater.startDownload(this, this.appUrl, "100sh" + nowMills + ".apk", true, this.updateDialog);
            // The listener scales the 0..1 fraction to 0..100, e.g. 0.25 becomes 25.
            downloadUpdater.setProgressListener(new DownloadUpdater.ProgressListener() {
                @Override
                public final void onProgress(float progress) {
                    ProgressBarUpdate progressBar = (ProgressBarUpdate)MainActivity.this.updateDialogView.findViewById(R.id.number_progress_bar);
                    progressBar.setProgress((int)(progress * 100));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * A denial still calls startDownload.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        this.startDownload();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // Forwards the result to EasyPermissions, which dispatches to onPermissionsGranted or
            // onPermissionsDenied and to any @AfterPermissionGranted method for the request code.
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Precedence is: pop a fragment, else go back in web history, else exit only if the previous
     * press was under 3000 ms ago. For example, presses at t=0 and t=2000 exit, while t=0 and
     * t=4000 only show the toast again.
     */
    @Override
    public void onBackPressed() {
        if(!this.getSupportFragmentManager().popBackStackImmediate()) {
            if(((X5WebView)this.findCachedView(R.id.mX5WebView)).canGoBack()) {
                ((X5WebView)this.findCachedView(R.id.mX5WebView)).goBack();
            } else if(System.currentTimeMillis() - this.lastBackPressTime < 3000) {
                this.finish();
                super.onBackPressed();
            } else {
                this.lastBackPressTime = System.currentTimeMillis();
                UtilsKt.showToast(this, "再按一次退出程序");
            }
        }

    }

    /**
     * A null result is stored too, but it is looked up again on the next call, because get returns
     * null for it just as for a missing id.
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

    /**
     * Shows the dialog only for non-null appInfo. The width is 70% of the screen, e.g. 756 px on a
     * 1080 px screen. The texts come from appInfo's b, e and f values, with <br> in the f text
     * turned into line breaks.
     */
    private final class UpdateCallback implements d_2 {
        @Override
        @SuppressLint({"SetTextI18n"})
        public void a(final com.baidu.autoupdatesdk.a_2 appInfo, com.baidu.autoupdatesdk.b_2 error) {
            if(appInfo != null) {
                try {
                    MainActivity.this.updateDialog = new Dialog(MainActivity.this, R.style.UpdateDialog);
                    MainActivity.this.updateDialogView = MainActivity.this.getLayoutInflater().inflate(R.layout.dialog_update, null);
                    MainActivity.this.updateDialog.setContentView(MainActivity.this.updateDialogView);
                    Window dialogWindow = MainActivity.this.updateDialog.getWindow();
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.width = (int)((float)ScreenUtils.getScreenWidth() * 0.7F);
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.CENTER;
                    dialogWindow.setAttributes(lp);
                    MainActivity.this.updateDialog.show();
                    TextView textView = (TextView)MainActivity.this.updateDialogView.findViewById(R.id.tv_title);
                    textView.setText("是否升级到" + appInfo.b() + "版本?");
                    textView = (TextView)MainActivity.this.updateDialogView.findViewById(R.id.tv_size);
                    textView.setText("新版本大小:" + UtilsKt.formatFileSize(appInfo.e()));
                    String changeLog = appInfo.f();
                    String description = changeLog.replace("<br>", "\n");
                    TextView tv_description = (TextView)MainActivity.this.updateDialogView.findViewById(R.id.tv_description);
                    tv_description.setText(description);
                    ImageButton closeButton = (ImageButton)MainActivity.this.updateDialogView.findViewById(R.id.ib_close);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            MainActivity.this.updateDialog.dismiss();
                        }
                    });
                    Button updateButton = (Button)MainActivity.this.updateDialogView.findViewById(R.id.btn_update);
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            // appUrl is stored before updateTask, since the download may start
                            // later from the permission callback and read it then.
                            MainActivity.this.appUrl = appInfo.d();
                            MainActivity.this.updateTask();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
