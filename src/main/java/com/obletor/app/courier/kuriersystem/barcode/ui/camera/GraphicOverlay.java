package com.obletor.app.courier.kuriersystem.barcode.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview; marks the area of the code found in a frame.
 */
public class GraphicOverlay extends View {
    private final Paint paint = new Paint();
    private RectF mark;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    /**
     * Marks the rectangle given in frame coordinates of a frame of the given size.
     */
    public void setMark(RectF frameRect, int frameWidth, int frameHeight) {
        float sx = (float) getWidth() / frameWidth;
        float sy = (float) getHeight() / frameHeight;
        mark = new RectF(frameRect.left * sx, frameRect.top * sy, frameRect.right * sx, frameRect.bottom * sy);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mark != null) {
            canvas.drawRect(mark, paint);
        }
    }
}
