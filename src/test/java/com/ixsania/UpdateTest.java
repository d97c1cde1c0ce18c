/*
 * Tests the update flow that MainActivity runs at start. The server's update.json is compared with
 * the app's version, and a newer version opens a dialog. Once storage permission is held, the
 * dialog's update button enqueues a DownloadManager request. The completion broadcast then either
 * starts the package installer for result or shows a failure toast while the dialog stays open.
 */
package com.ixsania;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.ixsania.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTestSupport {
    /**
     * Both storage permissions, in the order the activity is expected to request them.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void newerVersion() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // versionCode 2 counts as newer, as the dialog tests show. The size 3145728 is 3 * 1048576
        // bytes, shown as 3.0M. The download tests expect {base} in the URL to become the server's
        // address.
        writeSiteFile("update.json", "{\"versionCode\": 2, \"versionName\": \"1.1\", \"url\": \"{base}app.apk\","
                + " \"size\": 3145728, \"changeLog\": \"修复问题<br>提升速度\"}");
    }

    /**
     * The activity is handed back through the array slot because the return value is the dialog;
     * the dialog comes from an asynchronous check, so it is polled for.
     */
    private Dialog startAndAwaitDialog(MainActivity[] started) {
        started[0] = startMain();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionShowsDialogThatCloses() {
        Dialog dialog = startAndAwaitDialog(new MainActivity[1]);
        assertTrue(dialog.isShowing());
        // The title carries versionName, the size text comes from formatFileSize, and the <br> in
        // changeLog becomes a newline.
        assertEquals("是否升级到1.1版本?", text(dialog, R.id.tv_title));
        assertEquals("新版本大小:3.0M", text(dialog, R.id.tv_size));
        assertEquals("修复问题\n提升速度", text(dialog, R.id.tv_description));
        dialog.findViewById(R.id.ib_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        // A versionCode equal to the app's must open no dialog.
        writeSiteFile("update.json", "{\"versionCode\": 1, \"versionName\": \"1.0\", \"url\": \"{base}app.apk\", \"size\": 1}");
        startMain();
        // The trailing space is the log's method, path, space, body form with an empty body. The
        // request arriving does not mean its answer has been handled, so the test sleeps 300 ms
        // and idles the looper once before it checks that no dialog appeared.
        waitUntil(() -> backend.requests.contains("GET /update.json "));
        Thread.sleep(300);
        waitUntil(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    private DownloadManager.Request onlyRequest() {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        // Exactly one request must be enqueued. Its id comes from the first row of an unfiltered
        // query, and try-with-resources closes the cursor.
        assertEquals(1, shadow.getRequestCount());
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            return shadow.getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
    }

    private Dialog startDownloadWithPermission(MainActivity[] started) {
        // Granted before start, so that clicking update downloads at once instead of asking for
        // permission.
        shadowOf(app).grantPermissions(STORAGE);
        Dialog dialog = startAndAwaitDialog(started);
        dialog.findViewById(R.id.btn_update).performClick();
        // Clicking update hides the button and shows the progress bar in its place.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_update).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.number_progress_bar).getVisibility());
        assertEquals(Uri.parse(backend.url() + "app.apk"), shadowOf(onlyRequest()).getUri());
        return dialog;
    }

    @Test
    public void withoutPermissionAsksThenDownloadsOnGrant() {
        MainActivity[] started = new MainActivity[1];
        Dialog dialog = startAndAwaitDialog(started);
        dialog.findViewById(R.id.btn_update).performClick();
        // Without permission, the click only asks for both storage permissions, with request code
        // 302, and enqueues nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(started[0]).getLastRequestedPermission();
        assertEquals(302, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        // The grant is recorded in the shadow as well, then the result is delivered by hand as the
        // system would deliver it; the activity must then enqueue the download.
        shadowOf(app).grantPermissions(STORAGE);
        started[0].onRequestPermissionsResult(302, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Uri.parse(backend.url() + "app.apk"), shadowOf(onlyRequest()).getUri());
    }

    @Test
    public void finishedDownloadClosesDialogAndStartsInstall() throws Exception {
        // Gives the public external storage directory a real path, so the download's destination
        // can be resolved.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Registers a package installer activity whose filter matches a VIEW intent with DEFAULT
        // category, a content URI and the APK MIME type, so the install intent has an activity to
        // resolve to.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
        MainActivity[] started = new MainActivity[1];
        Dialog dialog = startDownloadWithPermission(started);

        // Marking the request successful and then sending the system's completion broadcast drives
        // the app's download receiver.
        shadowOf(onlyRequest()).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        waitUntil(() -> !dialog.isShowing());
        // The install is started for result with request code 111, carries the APK type, and has a
        // content URI from the app's file provider authority.
        ShadowActivity.IntentForResult install = shadowOf(started[0]).getNextStartedActivityForResult();
        assertEquals(111, install.requestCode);
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        assertEquals("com.ixsania.fileprovider", install.intent.getData().getAuthority());
    }

    @Test
    public void failedDownloadToasts() {
        Dialog dialog = startDownloadWithPermission(new MainActivity[1]);
        // A failed status shows the failure toast and leaves the dialog open.
        shadowOf(onlyRequest()).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        waitUntil(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
    }
}
