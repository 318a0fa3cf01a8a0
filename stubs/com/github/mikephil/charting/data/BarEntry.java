// Stand-in for MPAndroidChart 3's BarEntry, written from this app's calls.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
