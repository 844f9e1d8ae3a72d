/*
 * Draws a round gauge: an empty disc, a filled segment rising from the bottom to a level set by a
 * fraction in [0, 1], and a stroked ring on top. The constructor stores the colors and the clamped
 * fraction and registers a PreDrawListener. That listener later writes the side length and border
 * width through the static package hooks and calls refresh. updateGeometry turns those shared
 * fields into the center, radius, oval and segment path and invalidates, so onDraw only paints
 * cached shapes; setFillPercentage and onSizeChanged rerun it.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import app.ui2.PercentValue;

public class CircleProgressView extends View {

    private float fillPercentage = 0f;//[0...1]

    /**
     * Radius in pixels, derived in updateGeometry from the smaller side minus borderWidth; it
     * stays 0 until geometry first runs.
     */
    private int radius;

    /**
     * Side lengths used for geometry; they are set only through setViewWidth and setViewHeight,
     * not from the arguments of onSizeChanged.
     */
    private int viewWidth;
    private int viewHeight;

    private int borderColor;
    private int fillColor;
    private int emptyColor;

    private PointF center = new PointF();

    private RectF oval = new RectF();

    private Path arcPath = new Path();

    private Paint borderPaint = new Paint();
    private Paint emptyPaint = new Paint();
    private Paint fillPaint = new Paint();

    private int borderWidth = 0;//px

    /**
     * Turns the chosen side length into the border width in pixels; PreDrawListener applies it.
     */
    private PercentValue converter;

    /**
     * Pins the fraction into [0, 1]: -0.2 gives 0 and 1.3 gives 1.
     */
    private static float clamp(float val) {
        return Math.min(1, Math.max(0, val));
    }

    /**
     * Package hooks through which PreDrawListener reads the converter and writes sizes and border
     * width; refresh must come after those writes so the new values are used.
     */
    static PercentValue getConverter(CircleProgressView view) {
        return view.converter;
    }

    static void setBorderWidth(CircleProgressView view, int borderWidth) {
        view.borderWidth = borderWidth;
    }

    static void setViewHeight(CircleProgressView view, int viewHeight) {
        view.viewHeight = viewHeight;
    }

    static void setViewWidth(CircleProgressView view, int viewWidth) {
        view.viewWidth = viewWidth;
    }

    static void refresh(CircleProgressView view) {
        view.updateGeometry();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getEmptyColor() {
        return emptyColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getFillPercentage() {
        return fillPercentage;
    }

    public CircleProgressView(Context context, int emptyColor, int fillColor, int borderColor, float percent, PercentValue converter) {
        super(context);

        this.converter = converter;

        this.borderColor = borderColor;
        this.emptyColor = emptyColor;
        this.fillColor = fillColor;

        this.fillPercentage = clamp(percent);

        // Sets the ready flag at once, so later updateGeometry calls compute immediately; the
        // shapes stay empty until the pre-draw listener or a size change runs it.
        onLayoutReady();

        this.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(this));
    }

    private void onLayoutReady() {
        mLayoutReady = true;
        if (mPendingListeningLayout) {
            updateGeometry();
            mPendingListeningLayout = false;
        }
    }

    /**
     * Gate for updateGeometry: while not ready, a call is only recorded as pending, and
     * onLayoutReady replays it.
     */
    private boolean mLayoutReady = false;
    private boolean mPendingListeningLayout = false;

    private void updateGeometry() {
        if (!mLayoutReady) {
            mPendingListeningLayout = true;
            return;
        }

        center.x = viewWidth / 2;
        center.y = viewHeight / 2;

        // With 200 by 200 and border 10: center (100, 100), radius 90, oval from 10 to 190 on both
        // axes. Integer division truncates odd sizes, so a width of 201 gives center x 100.
        radius = Math.min(viewWidth, viewHeight) / 2 - borderWidth;//TODO impact borders to circle angle

        oval.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);

        emptyPaint.setStyle(Paint.Style.FILL);
        emptyPaint.setAntiAlias(true);
        emptyPaint.setColor(emptyColor);

        // y coordinate of the fill level line
        float radians = (center.y + radius) - (radius * 2 * fillPercentage);

        // angle of the point where the fill level line meets the circle
        float phi = (float) Math.toDegrees(Math.atan2(radians - center.y, Math.sqrt(Math.pow(radius, 2) - Math.pow(radians - center.y, 2))));

        // atan2 takes (y - center.y) over the half-chord, so phi is positive
        // below center and negative above. A negative sweep from 180 - phi runs back through 90,
        // the bottom, and close() adds the level chord. Near full, phi nears -90: start about 270,
        // sweep about -360.
        float startAngle = 180 - phi;

        // Worked at radius 90 and center y 100: fill 0.5 gives level 100, phi 0, start 180, sweep
        // -180, the lower half; fill 0 gives level 190, phi 90, sweep 0, an empty segment.
        float sweepAngle = 2 * phi - 180;

        // rewind clears the previous segment, so each recompute starts from an empty path.
        arcPath.rewind();
        arcPath.addArc(oval, startAngle, sweepAngle);
        arcPath.close();

        fillPaint.setColor(fillColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Order matters: empty disc first, the fill segment over it, and the ring last so the
        // border stays visible above the fill.
        canvas.drawCircle(center.x, center.y, radius, emptyPaint);

        canvas.drawPath(arcPath, fillPaint);

        canvas.drawCircle(center.x, center.y, radius, borderPaint);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int widthSpec_mode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpec_size = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpac_mode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpec_size = MeasureSpec.getSize(heightMeasureSpec);

        // Width bounded and height free: the width spec is used for both sides, giving a square.
        if (widthSpec_mode == MeasureSpec.AT_MOST && heightSpac_mode == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else if (heightSpac_mode == MeasureSpec.AT_MOST && widthSpec_mode == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else if (widthSpec_mode == MeasureSpec.AT_MOST && heightSpac_mode == MeasureSpec.AT_MOST) {
            if (widthSpec_size < heightSpec_size) {
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            } else if (heightSpec_size < widthSpec_size) {
                super.onMeasure(heightMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Recomputes from the stored viewWidth and viewHeight fields, not from w and h.
        updateGeometry();
    }

    public void setFillPercentage(float fillPercentage) {

        // The check compares the raw argument before clamping, so passing 1.5 while at 1 still
        // recomputes.
        if (fillPercentage == this.fillPercentage) {
            return;
        }

        this.fillPercentage = clamp(fillPercentage);

        updateGeometry();
    }
}
