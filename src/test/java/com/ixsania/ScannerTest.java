/*
 * Drives QRCodeScannerFragment through MainActivity using Robolectric's camera and surface
 * shadows. A bridge call, made as the page would, opens the scanner; the test then fires the
 * surface callbacks itself and feeds synthetic NV21 frames with or without a QR code. Each test
 * checks what the web view loaded, which toast appeared, and the camera's state.
 */
package com.ixsania;

import android.Manifest;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixsania.api.AppConfig;
import com.ixsania.view.MainActivity;
import com.ixsania.view.QRCodeScannerFragment;
import com.ixsania.view.WebViewFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScannerTest extends AppTestSupport {
    private MainActivity activity;

    /** Opens the scanner from the page, as the app does, and returns its camera. */
    private Camera openScanner() {
        // Granting the permission first makes surfaceCreated open the camera at once instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = startMain();
        // The bridge call replaces the web view fragment in fl_container with the scanner.
        callBridge(activity, "baibu.scanQRCode", "{}");
        Fragment scanner = activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        assertTrue(scanner instanceof QRCodeScannerFragment);
        SurfaceView preview = scanner.getView().findViewById(R.id.sv_preview);
        // The fake holder never creates a real surface, so the test calls surfaceCreated on every
        // registered callback. Iterating over a copy keeps the loop safe if a callback changes the
        // list.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The fragment keeps its camera in a private field, which is read here by reflection; the
        // field is null if opening failed.
        return ReflectionHelpers.getField(scanner, "camera");
    }

    /** A preview frame (NV21) of white, with the QR code of text in its top left corner. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 stores a width*height luminance plane followed by half as many chroma bytes. For
        // example, a 640x480 preview takes 460800 bytes and gets a 480-pixel code.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 everywhere makes the luminance white; the chroma bytes are never read, because the
        // fragment decodes only the luminance plane.
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            int side = Math.min(size.width, size.height);
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // Each dark module becomes luminance 0 at row y, column x of the first
                        // plane. The writer's margin stays white, which gives the decoder a quiet
                        // border.
                        frame[y * size.width + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    private void assertScannerRemoved() {
        // Passes once the web view fragment is back in fl_container, which shows the scanner has
        // closed.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof WebViewFragment);
    }

    @Test
    public void httpCodeLoadsInWebViewAndScannerCloses() throws Exception {
        Camera camera = openScanner();
        // invokePreviewCallback calls the fragment's onPreviewFrame with this frame.
        shadowOf(camera).invokePreviewCallback(frame(camera, backend.url() + "scanned.html"));
        assertScannerRemoved();
        assertEquals(backend.url() + "scanned.html", shadowWebView(activity).getLastLoadedUrl());
        // The camera must have been released by the decode, not merely by the fragment being
        // removed later.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void linkOffTheAppsSiteToastsAndIsNotLoaded() throws Exception {
        Camera camera = openScanner();
        shadowOf(camera).invokePreviewCallback(frame(camera, "http://example.com/page.html"));
        assertScannerRemoved();
        // A decoded link that is not on the app's site gives a toast, and the web view keeps the
        // home page as its last load.
        assertEquals("不是正确的链接！", ShadowToast.getTextOfLatestToast());
        assertEquals(AppConfig.Companion.getHomeUrl(), shadowWebView(activity).getLastLoadedUrl());
    }

    @Test
    public void frameWithoutCodeChangesNothing() throws Exception {
        Camera camera = openScanner();
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        // Idles the main looper once, so any work the frame posted has run before the checks.
        waitUntil(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof QRCodeScannerFragment);
        // A frame with no code leaves the scanner in place and the preview running, so later
        // frames can still be decoded.
        assertTrue(shadowOf(camera).isPreviewing());
        assertNull(ShadowToast.getLatestToast());
    }
}
