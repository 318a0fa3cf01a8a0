// Stand-in for MPAndroidChart 3's IDataSet, written from this app's calls: a labelled, coloured
// series of entries.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public interface IDataSet<T extends Entry> {

    String getLabel();

    int getColor();

    List<T> getValues();

    void setValueFormatter(IValueFormatter valueFormatter);

    IValueFormatter getValueFormatter();
}
