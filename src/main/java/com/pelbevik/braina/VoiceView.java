package com.pelbevik.braina;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * VoiceView.java
 *
 * This view displays a circle whose radius is set from outside through setCurrentRadius.
 */
public class VoiceView extends View {
    private static final String TAG = VoiceView.class.getName();

    private Paint paint;

    private float currentRadius;
    private float maxRadius;
    private float minRadius;


    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint(context, attrs);
    }

    private void initPaint(Context context, AttributeSet attrs) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(UiUtils.getThemeColor());

        int diameter = UiUtils.dpToPx(getContext(), 68);
        // Half of a 68 dp diameter in whole pixels; an odd diameter such as 137 px gives 68.
        minRadius = diameter / 2;

        currentRadius = minRadius;
    }

    /**
     * Getter to get current radius of circle which is automatically set when setter is called.
     *
     * @return current radius of circle.
     */
    public float getCurrentRadius() {
        return currentRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int x = canvas.getWidth();
        int y = canvas.getHeight();

        // At rest currentRadius equals minRadius, so nothing is drawn until a larger radius is
        // set.
        if (currentRadius > minRadius) {
            // The centre sits 15 dp from the right edge and 40 dp from the bottom, whatever the
            // canvas size.
            canvas.drawCircle(x - UiUtils.dpToPx(getContext(), 15),
                    y - UiUtils.dpToPx(getContext(), 40),
                    currentRadius, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Half the shorter side in whole pixels, e.g. 300 x 200 gives 100.
        maxRadius = Math.min(w, h) / 2;

        Log.d(TAG, "MaxRadius: " + maxRadius);
    }

    /**
     * Setter for current radius of circle animation. Stores the value and calls invalidate().
     *
     * @param radius     new radius of the circle.
     */
    public void setCurrentRadius(float radius) {

        // Stored as given, with no clamping to the minimum or maximum.
        currentRadius = radius;

        // call draw again.
        invalidate();
    }




}
