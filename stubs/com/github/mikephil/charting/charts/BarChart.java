// Stand-in for MPAndroidChart 3's BarChart, written from this app's calls: each entry drawn as a
// bar from zero, bar width from BarData, values written at the bars' ends.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Draws each entry as a filled bar with its value written at the bar's end. setDrawBarShadow is
 * only stored, so unlike MPAndroidChart no shadow is drawn behind the bars, and the values take
 * the data set's color rather than the value text color.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawBarShadow;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return data;
    }

    public void setDrawBarShadow(boolean drawBarShadow) {
        this.drawBarShadow = drawBarShadow;
    }

    /** Puts the i-th bars of all data sets side by side (see BarData.groupBars). */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        data.groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    @Override
    protected float xPadding() {
        return data == null ? 0f : data.getBarWidth() / 2f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = data.getBarWidth() / 2f;
        float base = Math.max(0, yMin);
        textPaint.setTextSize(dp(data.getValueTextSize()));
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSets().get(s);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor());
            for (BarEntry entry : set.getValues()) {
                float[] a = point(entry.getX() - half, base);
                float[] b = point(entry.getX() + half, entry.getY());
                canvas.drawRect(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]), paint);
                String value = formatValue(set, entry, s);
                textPaint.setColor(set.getColor());
                if (isHorizontal()) {
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(value, b[0] + dp(2), (a[1] + b[1]) / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
                } else {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(value, (a[0] + b[0]) / 2, b[1] - dp(2), textPaint);
                }
            }
        }
    }
}
