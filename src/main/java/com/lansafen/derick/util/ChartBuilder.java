/*
 * Sets up MPAndroidChart line and bar charts. buildLineData turns float arrays into styled line
 * data sets with x set to each value's index. styleBarChart and styleLineChart set axes, legend
 * and gestures for a chart. populateBarChart builds grouped bar data and then sizes the x axis so
 * that each index holds one group of bars under one label. The bar chart needs both styleBarChart
 * and populateBarChart; the line chart takes buildLineData's result through its own setData.
 */
package com.lansafen.derick.util;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;

public class ChartBuilder {

    /**
     * Series i gets names.get(i) and JOYFUL_COLORS[i], the palette repeating past its length, so
     * names must cover every series. x is the value's index.
     */
    public static LineData buildLineData(ArrayList<float[]> series, ArrayList<String> names) {
        List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        for (int i = 0; i < series.size(); i++) {
            List<Entry> entries = new ArrayList<>();
            for (int j = 0; j < series.get(i).length; j++) {
                float val = series.get(i)[j];
                entries.add(new Entry(j, val));
            }
            LineDataSet dataSet = new LineDataSet(entries, names.get(i));
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            // LargeValueFormatter shortens big values, for example 1500 becomes about "1.5k".
            dataSet.setValueFormatter(new LargeValueFormatter());
            dataSet.setColor(ColorTemplate.JOYFUL_COLORS[i % ColorTemplate.JOYFUL_COLORS.length]);
            dataSet.setCircleColor(ColorTemplate.JOYFUL_COLORS[i % ColorTemplate.JOYFUL_COLORS.length]);
            dataSet.setLineWidth(1.5f);
            dataSet.setCircleHoleRadius(1.5f);
            dataSet.setCircleRadius(2.5f);
            dataSets.add(dataSet);
        }
        return new LineData(dataSets);
    }

    /**
     * Sets only look and axis rules and adds no data.
     */
    public static void styleBarChart(BarChart chart) {
        // 所有entry共用周边设置
        chart.getDescription().setEnabled(false);
        chart.setPinchZoom(false);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);
        // The extra bottom offset leaves room below the axis for the 12f x labels.
        chart.setExtraBottomOffset(15f);

        // 设置X轴样式
        XAxis xAxis = chart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setTextSize(12f);
        // Centered labels fall midway between whole x values, which is where the grouped bars of
        // populateBarChart place each group's center.
        xAxis.setCenterAxisLabels(true); // 设置轴标签居中
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // 设置Y轴样式
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(10f);
        // Bars start from zero on the left axis even when every value is large.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // 设置图例样式
        Legend l = chart.getLegend();
        l.setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);
        l.setYOffset(5f);
        l.setYEntrySpace(0f);
        l.setTextSize(12f);
    }

    /**
     * series must be non-empty, and every series should have the length of the first, which sets
     * the axis range. entryLabels[i] and MATERIAL_COLORS[i] (repeating past its length) are indexed per series.
     */
    public static void populateBarChart(BarChart chart, ArrayList<float[]> series, String[] entryLabels, String[] xAxisLabels) {
        // Bar width and bar space shrink with the number of series, so a whole group stays one x
        // unit wide. With 3 series, barWidth is 0.25 and barSpace about 0.0167.
        float barWidth = (float) (0.75 / series.size());
        float barSpace = (float) (0.05 / series.size());
        List<IBarDataSet> dataSets = new ArrayList<>();
        for (int i = 0; i < series.size(); i++) {
            ArrayList<BarEntry> entries = new ArrayList<>(); // entry
            for (int j = 0; j < series.get(i).length; j++) {
                entries.add(new BarEntry(j, series.get(i)[j])); // x,y
            }
            // entryLabels must have an entry for each series, or this indexing throws.
            BarDataSet dataSet = new BarDataSet(entries, entryLabels[i]); // entryLabel
            dataSet.setColor(ColorTemplate.MATERIAL_COLORS[i % ColorTemplate.MATERIAL_COLORS.length]);
            dataSets.add(dataSet);
        }
        // 添加BarData
        BarData barData = new BarData(dataSets);
        // 设置barData样式
        barData.setValueTextSize(10f);
        barData.setValueFormatter(new LargeValueFormatter());
        // setData must come before the getBarData calls below, which read this data back from the
        // chart.
        chart.setData(barData);

        chart.getBarData().setBarWidth(barWidth);
        chart.getXAxis().setLabelCount(xAxisLabels.length);
        // Labels come from xAxisLabels by x index.
        chart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                String label = "";
                // Values outside 0 to the label count get an empty label. A centered label at 2.5
                // is cast to index 2.
                if (xAxisLabels.length >= 0
                        && value >= 0 && value < xAxisLabels.length) {
                    label = xAxisLabels[(int) value];
                }
                return label;
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        // 设置XAxisMinimum是为了让第一组不超出图表左边缘
        chart.getXAxis().setAxisMinimum(0);
        // 设置XAxisMaximum：entry个数加上组宽度再减1
        XAxis xAxis = chart.getXAxis();
        // The group width is the series count times (barWidth plus barSpace), plus the 0.2 group
        // space. With 3 series that is 3 × 0.2667 + 0.2, which is 1.0, and any series count gives
        // the same 1.0.
        float groupWidth = chart.getBarData().getGroupWidth(0.2f, barSpace);
        // Since the group width is 1, the maximum equals the first series' length, so 4 values
        // span x 0 to 4 with one unit per group.
        xAxis.setAxisMaximum(series.get(0).length + groupWidth - 1);

        // 设置间隔，每个entry组间隔0.2，每个series间隔barSpace
        chart.groupBars(0f, 0.2f, barSpace);

        // Redraws the chart with the new data and axis settings.
        chart.invalidate();
    }

    /**
     * xAxisLabels must be non-empty; the formatter below maps each x value onto it.
     */
    public static void styleLineChart(LineChart chart, final String[] xAxisLabels) {
        // 所有entry共用周边设置
        chart.setDrawGridBackground(false);
        // no description text
        chart.getDescription().setEnabled(false);
        // enable touch gestures
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(false);
        chart.setDrawBorders(false);
        chart.setExtraBottomOffset(15f);

        // 设置X轴样式
        chart.getXAxis().setDrawAxisLine(false);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // The -90 rotation stands labels upright, so long labels don't overlap.
        chart.getXAxis().setLabelRotationAngle(-90);
        // The label count is one less than the number of labels. With 5 labels, 4 labels are
        // requested.
        chart.getXAxis().setLabelCount(xAxisLabels.length - 1);
        chart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Indices past the end wrap around through the modulo. With 3 labels, x = 4 shows
                // xAxisLabels[1].
                return xAxisLabels[(int) value % xAxisLabels.length];
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        // 设置Y轴样式
        // 不显示右边的竖线
        chart.getAxisRight().setDrawAxisLine(false);
        // 不显示右边的画格线
        chart.getAxisRight().setDrawGridLines(false);
        // 不显示右边的文字
        chart.getAxisRight().setDrawLabels(false);
        // 显示左边的竖线
        chart.getAxisLeft().setEnabled(true);

        // 设置图例样式
        Legend legend = chart.getLegend();
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
    }
}
