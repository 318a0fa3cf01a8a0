// Stand-in for MPAndroidChart 3's IAxisValueFormatter, written from this app's calls: the text of
// an axis label for a value.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}
