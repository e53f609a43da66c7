// Stand-in for HoloGraphLibrary's PieGraph: keeps its slices and draws them simply, as arcs of a
// ring of the given thickness.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieGraph extends View {

    private final List<PieSlice> slices = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int thickness = 50;

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        postInvalidate();
    }

    public void removeSlices() {
        slices.clear();
        postInvalidate();
    }

    public void addSlice(PieSlice slice) {
        slices.add(slice);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = 0;
        for (PieSlice slice : slices) {
            total += slice.getValue();
        }
        if (total <= 0) {
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size + thickness) / 2f;
        float top = (getHeight() - size + thickness) / 2f;
        oval.set(left, top, left + size - thickness, top + size - thickness);
        paint.setStrokeWidth(thickness);
        float start = -90;
        for (PieSlice slice : slices) {
            float sweep = slice.getValue() / total * 360;
            paint.setColor(slice.getColor());
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
        }
    }
}
