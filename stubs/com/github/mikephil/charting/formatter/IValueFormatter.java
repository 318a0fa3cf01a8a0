// Stand-in for MPAndroidChart 3's IValueFormatter, written from this app's calls: the text drawn
// for an entry's value.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

public interface IValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex);
}
