/*
 * Downloads an APK through the system DownloadManager, reports its progress, and opens the package
 * installer once the file is complete. Call startDownload first. It stores the activity, the
 * dialog and the install mode. It then registers a ContentObserver on the downloads provider and a
 * completion receiver, and enqueues the request. Provider changes schedule progressRunnable on a
 * single-thread executor. That runnable queries byte counts and posts them to progressHandler,
 * which turns them into a 0..1 fraction for the listener. The completion broadcast runs
 * checkDownloadStatus, which calls release on success or failure to stop polling.
 */
package com.ixsania.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DownloadUpdater {
    private Context context;
    private Dialog progressDialog;
    private boolean forceInstall;
    private Activity activity;
    private DownloadManager downloadManager;
    private ProgressListener progressListener;
    /**
     * Id returned by enqueue. Every status and progress query filters on it, so it has meaning
     * only after startDownload has run.
     */
    private long downloadId;
    /**
     * File name under the public Downloads directory. installApk rebuilds the path from it, so it
     * must match the destination set in startDownload.
     */
    private String fileName;
    /**
     * Created by each new DownloadObserver and shut down by release.
     */
    private ScheduledExecutorService executor;
    private DownloadObserver observer;

    public DownloadUpdater(Context mContext) {
        this.context = mContext;
    }

    /**
     * Registered in startDownload for ACTION_DOWNLOAD_COMPLETE. The broadcast itself is not
     * matched against an id here; checkDownloadStatus looks up downloadId on its own.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("检测状态");
            checkDownloadStatus();
        }
    };

    /**
     * Bound to the thread that constructs it, so listener calls happen there. Only what==1
     * messages with a known positive total become a fraction of arg1 over arg2, e.g. 524288 of
     * 2097152 gives 0.25. The -1 defaults from queryProgress fail these checks and are dropped.
     */
    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (progressListener != null && 1 == msg.what &&
                    msg.arg1 >= 0 && msg.arg2 > 0) {
                float progress = (float) msg.arg1 / msg.arg2;
                progressListener.onProgress(progress);
            }
        }
    };
    /**
     * Runs on the executor thread. Each run does one query and posts the result, so the listener
     * is never called from that background thread.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            pollProgress();
        }
    };

    /**
     * Fields are assigned first because registerObserver needs activity, and the later callbacks
     * need forceInstall and progressDialog. The observer is registered before enqueue so that the
     * first provider changes are already watched.
     */
    public void startDownload(Activity mActivity, String url, String apkName,
                              boolean forceInstall, Dialog progressDialog) {
        this.activity = mActivity;
        this.forceInstall = forceInstall;
        this.progressDialog = progressDialog;
        Logger.d(apkName);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        //设置通知栏的标题
        request.setTitle("示例应用");
        request.setDescription("正在下载中...");
        request.setVisibleInDownloadsUi(true);
        //设置下载的路径
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
        //获取DownloadManager
        fileName = apkName;
        downloadManager = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
        observer = new DownloadObserver();
        registerObserver();
        assert downloadManager != null;
        //加入下载队列
        downloadId = downloadManager.enqueue(request);
        // Registered on the constructor context. It is unregistered on failure, or at the end of
        // installApk.
        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    //检查下载状态
    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        //通过下载的id查找
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                //下载暂停
                case DownloadManager.STATUS_PAUSED:
                    break;
                //下载延迟
                case DownloadManager.STATUS_PENDING:
                    break;
                //正在下载
                case DownloadManager.STATUS_RUNNING:
                    break;
                //下载完成
                case DownloadManager.STATUS_SUCCESSFUL:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // release runs before the final 1.0 is reported and removes queued progress
                    // messages, so a stale smaller value posted by the poller is not delivered
                    // after it.
                    release();
                    if (progressListener != null) {
                        progressListener.onProgress(1.0F);
                    }
                    //下载完成安装apk
                    installApk();
                    break;
                //下载失败
                case DownloadManager.STATUS_FAILED:
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                    release();
                    context.unregisterReceiver(downloadReceiver);
                    break;
            }
        }
        c.close();
    }

    /**
     * From Android 7.0 a FileProvider content URI with a read grant is used, because plain file
     * URIs cannot be handed to other apps there. Older versions use the file URI directly. The
     * installer starts only if some activity resolves the intent. The receiver is unregistered
     * afterwards unless an exception was thrown before that point.
     */
    private void installApk() {
        try {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
            Logger.d(file.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //判读版本是否在7.0以上
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //参数1 上下文, 参数2 Provider主机地址, 参数3 共享的文件
                uri = FileProvider.getUriForFile(context, "com.ixsania.fileprovider", file);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Logger.d(uri);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                //Android7.0之前
                uri = Uri.fromFile(file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                if (forceInstall) {
                    activity.startActivityForResult(intent, 111);
                } else {
                    activity.startActivityForResult(intent, 112);
                }
            }
            context.unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            e.printStackTrace();
        }
    }

    //轮询更新下载进度
    private void pollProgress() {
        int[] bytesAndStatus = queryProgress(downloadId);
        progressHandler.sendMessage(progressHandler.obtainMessage(1, bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
    }

    /**
     * Returns {bytesSoFar, totalBytes, status}. It keeps the defaults {-1, -1, 0} when no row is
     * found, and the handler ignores those. The cursor is closed in finally, even if a column
     * lookup throws.
     */
    private int[] queryProgress(long downloadId) {
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }

    /**
     * notifyForDescendants is true, so a change to any entry under that URI reaches onChange.
     */
    private void registerObserver() {
        if (observer != null) {
            activity.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, observer);
        }
    }

    /**
     * Change callbacks are delivered through progressHandler. The constructor also creates the
     * polling executor, so the executor exists as soon as startDownload builds the observer.
     */
    private class DownloadObserver extends ContentObserver {
        DownloadObserver() {
            super(progressHandler);
            executor = Executors.newSingleThreadScheduledExecutor();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Schedules progressRunnable at a fixed two-second rate, starting immediately. After
            // release has shut the executor down, scheduling throws RejectedExecutionException,
            // which the catch absorbs.
            try {
                if (executor != null && progressRunnable != null) {
                    executor.scheduleAtFixedRate(progressRunnable, 0, 2, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stops provider notifications, stops the executor from starting new polls, and clears
     * progress messages already queued on the handler.
     */
    private void release() {
        activity.getContentResolver().unregisterContentObserver(observer);
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Polls that arrive before a listener is set are dropped by the null check in progressHandler.
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Receives a fraction between 0 and 1 on the handler's thread. Exactly 1.0 is sent when the
     * download succeeds.
     */
    public interface ProgressListener {
        void onProgress(float progress);
    }
}
