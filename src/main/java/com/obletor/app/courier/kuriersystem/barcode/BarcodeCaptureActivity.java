/*
 * Shows the back camera through CameraSourcePreview while the screen is resumed and tries ZXing on
 * every preview frame. Frames that do not decode are dropped. The first frame that decodes marks
 * the code's points on the overlay, returns its text under BARCODE and finishes. onPause stops and
 * releases the camera.
 */
package com.obletor.app.courier.kuriersystem.barcode;

import android.content.Intent;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.obletor.app.courier.kuriersystem.databinding.BarcodeCaptureBinding;

/**
 * Decodes the camera frames until a code is found and returns its text under BARCODE.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements Camera.PreviewCallback {
    public static final String BARCODE = "barcode";

    private BarcodeCaptureBinding binding;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = BarcodeCaptureBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
    }

    @Override
    protected void onResume() {
        super.onResume();
        binding.preview.start(this);
    }

    @Override
    protected void onPause() {
        binding.preview.stop();
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can still arrive after finish was called; they are ignored so the result is set
        // only once.
        if (isFinishing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result;
        try {
            // NV21 frames begin with a width*height luminance plane, which is all
            // PlanarYUVLuminanceSource reads here, with the whole frame as the crop; a 640x480
            // frame reads its first 307200 bytes.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false))));
        } catch (ReaderException e) {
            return;
        } finally {
            // Clears the reader's state after every attempt, whether or not a code was found.
            reader.reset();
        }
        // The box grows to cover every result point; a result with no points draws no mark.
        RectF box = null;
        for (ResultPoint point : result.getResultPoints()) {
            if (box == null) {
                box = new RectF(point.getX(), point.getY(), point.getX(), point.getY());
            } else {
                box.union(point.getX(), point.getY());
            }
        }
        if (box != null) {
            binding.graphicOverlay.setMark(box, size.width, size.height);
        }
        setResult(RESULT_OK, new Intent().putExtra(BARCODE, result.getText()));
        finish();
    }
}
