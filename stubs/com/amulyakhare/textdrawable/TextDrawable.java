// Stand-in for the TextDrawable library's TextDrawable: a filled circle with the text drawn in its
// middle.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private TextDrawable(Builder builder, String text, int color) {
        this.text = text;
        shapePaint.setColor(color);
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        float size = Math.min(r.width(), r.height());
        // Draws a circle as wide as the smaller side of the bounds. The library's round shape is
        // an oval that fills the bounds, so the two differ only when the bounds are not square.
        canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), size / 2, shapePaint);
        textPaint.setTextSize(size / 2);
        float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public interface IConfigBuilder {

        IConfigBuilder textColor(int color);

        IConfigBuilder bold();

        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {

        IConfigBuilder beginConfig();

        TextDrawable buildRound(String text, int color);
    }

    private static class Builder implements IConfigBuilder, IShapeBuilder {

        private int textColor = 0xffffffff;
        private boolean bold;

        @Override
        public IConfigBuilder textColor(int color) {
            textColor = color;
            return this;
        }

        @Override
        public IConfigBuilder bold() {
            bold = true;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
