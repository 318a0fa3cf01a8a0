// Stand-in for MPAndroidChart 3's DataSet, written from this app's calls: the entries, label,
// colour and value formatter of a series.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    private final List<T> values;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private IValueFormatter valueFormatter;

    /**
     * A null list is kept as null here. MPAndroidChart's DataSet replaces it with an empty list.
     */
    public DataSet(List<T> values, String label) {
        this.values = values;
        this.label = label;
    }

    @Override
    public List<T> getValues() {
        return values;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setValueFormatter(IValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /**
     * Gives null until a formatter is set. MPAndroidChart gives its default value formatter
     * instead.
     */
    @Override
    public IValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
