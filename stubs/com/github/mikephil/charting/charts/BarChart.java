// Stand-in for MPAndroidChart's BarChart: keeps its data and draws it simply, as plain bars
// grouped by x index, one bar per data set, scaled to the largest value. The description is not
// drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {

    private final Paint paint = new Paint();
    private BarData data;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    /**
     * Ignores the text, which MPAndroidChart draws as a description in a corner of the chart.
     */
    public void setDescription(String description) {
    }

    public void clear() {
        // After this nothing is drawn, where MPAndroidChart shows its no-data text.
        data = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.getXVals().isEmpty() || data.getDataSets().isEmpty()) {
            return;
        }
        float max = 0;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getYVals()) {
                max = Math.max(max, entry.getVal());
            }
        }
        if (max <= 0) {
            return;
        }
        float groupWidth = (float) getWidth() / data.getXVals().size();
        float barWidth = groupWidth * 0.8f / data.getDataSets().size();
        for (int i = 0; i < data.getDataSets().size(); i++) {
            BarDataSet set = data.getDataSets().get(i);
            paint.setColor(set.getColor());
            for (BarEntry entry : set.getYVals()) {
                float left = entry.getXIndex() * groupWidth + groupWidth * 0.1f + i * barWidth;
                float top = getHeight() * (1 - entry.getVal() / max);
                canvas.drawRect(left, top, left + barWidth, getHeight(), paint);
            }
        }
    }
}
