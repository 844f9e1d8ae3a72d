/*
 * Opens the camera while the screen is in front, feeds each preview frame to a ZXing decoder, and
 * finishes with the first barcode found. onResume opens the camera and points its preview at an
 * offscreen texture; onPreviewFrame decodes each frame; onPause undoes the setup so the camera is
 * freed. The camera and texture fields are shared by all three and are null after onPause or a
 * failed setup.
 */
package com.quaridor.ccmd.core.tools.barcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Reads a barcode from the camera's preview frames and returns it as extra "Barcode" with
 * CommonStatusCodes.SUCCESS. Backing out returns no data.
 */
public class BarcodeCaptureActivity extends Activity implements Camera.PreviewCallback {
    private Camera camera;
    private SurfaceTexture previewTexture;

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        if (camera != null) {
            previewTexture = new SurfaceTexture(0);
            try {
                // Without a texture the preview has nowhere to render, so on failure both camera
                // and texture are released and no preview starts.
                camera.setPreviewTexture(previewTexture);
            } catch (IOException e) {
                camera.release();
                camera = null;
                previewTexture.release();
                previewTexture = null;
                return;
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is removed before stopping so that no frame reaches onPreviewFrame once
            // the camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        // Only the luminance plane is read: the first width×height bytes of the frame, with no
        // crop (left and top 0, full size) and no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            // No barcode in this frame; the next frame is tried.
            return;
        }
        Barcode barcode = new Barcode();
        // The decoded text fills both value fields of the Barcode put into the result.
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        Intent data = new Intent();
        data.putExtra("Barcode", barcode);
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }
}
