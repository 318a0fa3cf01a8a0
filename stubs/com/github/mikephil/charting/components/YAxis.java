// Stand-in for MPAndroidChart 3's YAxis, written from this app's calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency dependency;
    private float spaceTop = 10f;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return dependency;
    }

    /** Room left above the highest value, in percent of the range. */
    public void setSpaceTop(float spaceTop) {
        this.spaceTop = spaceTop;
    }

    public float getSpaceTop() {
        return spaceTop;
    }
}
