// Stand-in for MPAndroidChart's DataSet: the entries of one series and their colour.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class DataSet<T> {

    private final List<T> yVals;
    private int color;

    public DataSet(List<T> yVals, String label) {
        this.yVals = yVals;
    }

    public List<T> getYVals() {
        return yVals;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
