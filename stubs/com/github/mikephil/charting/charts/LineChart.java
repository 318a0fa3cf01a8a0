// Stand-in for MPAndroidChart 3's LineChart, written from this app's calls: each data set drawn
// as a line through its points, with circles and the values written above them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        textPaint.setTextSize(dp(data.getValueTextSize()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSets().get(s);
            Path path = new Path();
            for (int i = 0; i < set.getValues().size(); i++) {
                float[] p = point(set.getValues().get(i).getX(), set.getValues().get(i).getY());
                if (i == 0) {
                    path.moveTo(p[0], p[1]);
                } else {
                    path.lineTo(p[0], p[1]);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            for (Entry entry : set.getValues()) {
                float[] p = point(entry.getX(), entry.getY());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(p[0], p[1], dp(set.getCircleRadius()), paint);
                if (set instanceof LineDataSet) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(p[0], p[1], dp(((LineDataSet) set).getCircleHoleRadius()), paint);
                }
                // Value text takes the line's colour here. MPAndroidChart uses the set's value
                // text colour, which is black by default.
                textPaint.setColor(set.getColor());
                canvas.drawText(formatValue(set, entry, s), p[0], p[1] - dp(set.getCircleRadius() + 2), textPaint);
            }
        }
    }
}
