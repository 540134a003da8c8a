/*
 * Records finger strokes into one Path and draws it. Touch events extend the path and request a
 * redraw, onDraw paints the path on screen, and getBitmap renders the same path onto a new white
 * bitmap so the signature can be exported. Nothing in this class clears the path, so every stroke
 * since construction stays in it.
 */
package com.obletor.app.courier.kuriersystem.src;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A surface the courier signs on with a finger.
 */
public class SignatureView extends View {
    /**
     * Holds all strokes together. Each ACTION_DOWN starts a new sub-path with moveTo, so separate
     * strokes are not joined by a line.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // UP also adds its point, so the last finger position is part of the stroke even
                // without a final MOVE.
                path.lineTo(event.getX(), event.getY());
                break;
            default:
                // Other actions, such as ACTION_CANCEL, leave the path unchanged and are not
                // consumed.
                return false;
        }
        // Schedules onDraw so the new segment shows at once.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    /**
     * The signature in black on white, the size of the view.
     */
    public Bitmap getBitmap() {
        // Math.max keeps each side at least 1 pixel, because createBitmap rejects a zero size, for
        // example before the view has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
