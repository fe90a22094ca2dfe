package drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The widgets' meter: a ring of the given radius and track width, with an arc from the top in the
 * reading's colour over the reading's share (ratio 0..1) of the ring. Drawn at the canvas' top left.
 */
public class MeterDrawable {
    public static final int TRACK_COLOR_LIGHT = 0x1F000000;
    public static final int TRACK_COLOR_DARK = 0x33FFFFFF;

    private final int radius;
    private final int track;
    private final float ratio;
    private final int trackColor;
    private final int color;

    public MeterDrawable(int radius, int track, float ratio, int trackColor, int color) {
        this.radius = radius;
        this.track = track;
        this.ratio = Math.max(0f, Math.min(1f, ratio));
        this.trackColor = trackColor;
        this.color = color;
    }

    public void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(track);
        float center = radius + track;
        RectF bounds = new RectF(center - radius, center - radius, center + radius, center + radius);
        paint.setColor(trackColor);
        canvas.drawArc(bounds, 0f, 360f, false, paint);
        paint.setColor(color);
        canvas.drawArc(bounds, -90f, 360f * ratio, false, paint);
    }
}
