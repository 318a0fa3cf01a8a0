// Stand-in for MPAndroidChart 3's BarData, written from this app's calls: bar width and grouping
// of the data sets' bars side by side.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {

    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    /** In x-axis units. */
    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /** The x-axis width of one group: every set's bar and space, plus the group space. */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return getDataSetCount() * (barWidth + barSpace) + groupSpace;
    }

    /**
     * Moves the entries so that the i-th entries of all sets stand side by side in the i-th group,
     * the groups starting at fromX; each bar's x becomes its centre.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        float groupWidth = getGroupWidth(groupSpace, barSpace);
        int count = 0;
        for (IBarDataSet set : getDataSets()) {
            count = Math.max(count, set.getValues().size());
        }
        for (int i = 0; i < count; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f;
            for (IBarDataSet set : getDataSets()) {
                x += barSpace / 2f;
                if (i < set.getValues().size()) {
                    set.getValues().get(i).setX(x + barWidth / 2f);
                }
                x += barWidth + barSpace / 2f;
            }
        }
    }
}
