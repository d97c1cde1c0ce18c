/*
 * Fragment that opens the camera once its preview surface exists and camera permission is held,
 * and feeds each preview frame to a ZXing QR reader; on the first frame that decodes, it stops
 * everything and hands the text to the delegate. surfaceCreated and onRequestPermissionsResult
 * both lead to startCamera. surfaceDestroyed, onDestroyView and a successful decode all lead to
 * releaseCamera. The delivered flag is set once and never cleared, so after one delivery, later
 * frames decode nothing and later surfaces open no camera.
 */
package com.ixsania.view;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixsania.R;

import java.io.IOException;

/**
 * Shows the back camera's preview and decodes its frames until one holds a QR code, whose text
 * goes to the delegate once.
 */
public final class QRCodeScannerFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Request code that onRequestPermissionsResult matches, so that answers to other permission
     * requests are ignored.
     */
    private static final int REQUEST_CAMERA = 401;
    private final QRCodeReader reader = new QRCodeReader();
    private UrlCallback delegate;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private boolean delivered;

    public void setDelegate(UrlCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qrcode_scanner, container, false);
        ((SurfaceView) view.findViewById(R.id.sv_preview)).getHolder().addCallback(this);
        return view;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so that a permission granted later can still attach the preview to this surface;
        // surfaceDestroyed sets it back to null.
        surfaceHolder = holder;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as on a cancelled request, opens nothing, and neither does
        // a surface destroyed while the permission prompt was up.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && surfaceHolder != null) {
            startCamera();
        }
    }

    private void startCamera() {
        // Both surfaceCreated and the permission answer can reach this method, so it refuses a
        // second open, and it refuses any open after delivery.
        if (camera != null || delivered) {
            return;
        }
        try {
            // Camera.open returns null when there is no back camera; the next line then throws a
            // NullPointerException, which the catch below handles.
            camera = Camera.open();
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releaseCamera();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (delivered) {
            return;
        }
        // The frame is NV21, and its first width*height bytes are the luminance plane. The source
        // reads only that plane, over the whole frame, with no crop and no mirroring.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        String text;
        try {
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return; // no code in this frame
        } finally {
            // The reset runs on both success and failure, so no state from one frame carries into
            // the decode of the next.
            reader.reset();
        }
        // The flag is set and the camera released before the delegate is called, so a delegate
        // that removes this fragment finds the camera already closed, and no later frame decodes.
        delivered = true;
        releaseCamera();
        // With no delegate, a decode still stops the camera, but the text goes nowhere.
        if (delegate != null) {
            delegate.onUrlChanged(text);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        releaseCamera();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame reaches onPreviewFrame during release.
            // Nulling the field makes repeated calls from surfaceDestroyed and onDestroyView do
            // nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
