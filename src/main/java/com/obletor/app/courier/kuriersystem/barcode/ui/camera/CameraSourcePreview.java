/*
 * Holds a SurfaceView and an optional camera, and starts the preview only once both are present.
 * start opens the camera and starts the preview when the surface exists; surfaceCreated starts it
 * when the camera is already open. stop detaches the callback, then stops and releases the camera.
 */
package com.obletor.app.courier.kuriersystem.barcode.ui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.obletor.app.courier.kuriersystem.src.Log;

/**
 * Shows the preview of the back camera and hands its frames (NV21) to a preview callback.
 */
public class CameraSourcePreview extends FrameLayout implements SurfaceHolder.Callback {
    private final SurfaceView surfaceView;
    private Camera camera;
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void start(Camera.PreviewCallback callback) {
        try {
            // Camera.open takes the first back-facing camera. A RuntimeException from opening or
            // setup is only logged, and the preview does not start.
            camera = Camera.open();
            camera.setPreviewCallback(callback);
            if (surfaceAvailable) {
                startPreview();
            }
        } catch (RuntimeException e) {
            Log.d("CameraSourcePreview", "start " + e);
        }
    }

    public void stop() {
        if (camera != null) {
            // The callback is removed first so no more frames reach the activity while the camera
            // is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.d("CameraSourcePreview", "startPreview " + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open when the surface goes; a later surfaceCreated points the preview
        // at the new surface.
        surfaceAvailable = false;
    }
}
