// Stand-in for MPAndroidChart 3's Legend, written from this app's calls: a row of the data sets'
// colours and labels; the chart draws it along its top.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendPosition {
        ABOVE_CHART_RIGHT, RIGHT_OF_CHART_INSIDE
    }

    private LegendPosition position = LegendPosition.ABOVE_CHART_RIGHT;
    private float yEntrySpace;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }

    public void setYEntrySpace(float yEntrySpace) {
        this.yEntrySpace = yEntrySpace;
    }

    public float getYEntrySpace() {
        return yEntrySpace;
    }
}
