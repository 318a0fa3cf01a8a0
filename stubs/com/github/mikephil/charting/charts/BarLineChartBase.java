// Stand-in for MPAndroidChart 3's BarLineChartBase, written from this app's calls: a chart with
// an x axis and two y axes, drawn plainly: the legend along the top, the left axis' labels, the
// x axis' labels (rotated when asked) from their formatter, and the data drawn by the subclass
// with each value written beside it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.text.DecimalFormat;

/**
 * Lays out the plot box inside the padding, the legend and the label room, then draws the left
 * axis, the category axis and the subclass's data, in that order. Unlike MPAndroidChart, the
 * legend sits along the top rather than at the bottom left, and the x labels are always at the
 * bottom, where the library's default position is the top. The right axis is kept but never drawn,
 * though the library draws it by default. Left-axis labels split the exact range evenly instead of
 * rounding to neat intervals.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The plot area and the value ranges of the current drawing. */
    protected float left, top, right, bottom, xMin, xMax, yMin, yMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Half the room an entry takes along the x axis (bars are wider than points). */
    protected float xPadding() {
        return 0f;
    }

    /** True when the x axis runs down the left side and values grow to the right. */
    protected boolean isHorizontal() {
        return false;
    }

    /** The screen point of a value: {px, py}. */
    protected float[] point(float x, float y) {
        float fx = (x - xMin) / (xMax - xMin);
        float fy = (y - yMin) / (yMax - yMin);
        if (isHorizontal()) {
            return new float[]{left + fy * (right - left), top + fx * (bottom - top)};
        }
        return new float[]{left + fx * (right - left), bottom - fy * (bottom - top)};
    }

    protected String formatValue(IDataSet<? extends Entry> set, Entry entry, int index) {
        IValueFormatter formatter = set.getValueFormatter();
        if (formatter != null) {
            return formatter.getFormattedValue(entry.getY(), entry, index);
        }
        return new DecimalFormat("###,###,###,##0.#").format(entry.getY());
    }

    @Override
    protected void drawChart(Canvas canvas) {
        computeRanges();
        float textSize = dp(xAxis.getTextSize());
        left = getPaddingLeft() + dp(8);
        top = getPaddingTop() + dp(8);
        right = getWidth() - getPaddingRight() - dp(8);
        bottom = getHeight() - getPaddingBottom() - dp(8) - dp(extraBottomOffset);

        Legend legend = getLegend();
        if (legend.isEnabled()) {
            textPaint.setTextSize(dp(legend.getTextSize()));
            textPaint.setTextAlign(Paint.Align.LEFT);
            float x = left;
            float baseline = top - textPaint.ascent();
            float box = dp(8);
            for (int i = 0; i < data.getDataSetCount(); i++) {
                IDataSet<? extends Entry> set = data.getDataSets().get(i);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawRect(x, baseline - box, x + box, baseline, paint);
                x += box + dp(4);
                textPaint.setColor(Color.DKGRAY);
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x, baseline, textPaint);
                x += textPaint.measureText(label) + dp(10);
            }
            top = baseline + textPaint.descent() + dp(legend.getYOffset());
        }

        // Room for the labels: category (x) labels and value (left axis) labels.
        textPaint.setTextSize(textSize);
        float xLabelRoom = 0;
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            boolean alongLine = xAxis.getLabelRotationAngle() == 0 ? !isHorizontal() : isHorizontal();
            xLabelRoom = alongLine ? textPaint.descent() - textPaint.ascent() : maxXLabelWidth();
            xLabelRoom += dp(4);
        }
        textPaint.setTextSize(dp(axisLeft.getTextSize()));
        float yLabelRoom = 0;
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            yLabelRoom = isHorizontal() ? textPaint.descent() - textPaint.ascent()
                    : Math.max(textPaint.measureText(axisLeft.getFormattedLabel(yMax)),
                    textPaint.measureText(axisLeft.getFormattedLabel(yMin)));
            yLabelRoom += dp(4);
        }
        if (isHorizontal()) {
            left += xLabelRoom;
            bottom -= yLabelRoom;
            right -= textPaint.measureText(axisLeft.getFormattedLabel(yMax)) / 2;
        } else {
            left += yLabelRoom;
            bottom -= xLabelRoom;
        }
        if (right <= left || bottom <= top) {
            return;
        }

        drawValueAxis(canvas);
        drawCategoryAxis(canvas);
        drawData(canvas);
    }

    private void computeRanges() {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            for (Entry entry : data.getDataSets().get(i).getValues()) {
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
                minY = Math.min(minY, entry.getY());
                maxY = Math.max(maxY, entry.getY());
            }
        }
        xMin = xAxis.getAxisMinimum() != null ? xAxis.getAxisMinimum() : minX - xPadding();
        xMax = xAxis.getAxisMaximum() != null ? xAxis.getAxisMaximum() : maxX + xPadding();
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        yMin = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : Math.min(0, minY);
        yMax = axisLeft.getAxisMaximum() != null ? axisLeft.getAxisMaximum()
                : maxY + (maxY - yMin) * axisLeft.getSpaceTop() / 100f;
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
    }

    private float maxXLabelWidth() {
        float width = 0;
        for (float v : xLabelPositions()) {
            width = Math.max(width, textPaint.measureText(xAxis.getFormattedLabel(v)));
        }
        return width;
    }

    private float[] xLabelPositions() {
        float step = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1f;
        float start = xAxis.isCenterAxisLabelsEnabled() ? xMin + step / 2f : (float) Math.ceil(xMin / step) * step;
        int count = Math.max(0, (int) Math.floor((xMax - start) / step + 1e-3) + 1);
        float[] positions = new float[count];
        for (int i = 0; i < count; i++) {
            positions[i] = start + i * step;
        }
        return positions;
    }

    private void drawValueAxis(Canvas canvas) {
        if (!axisLeft.isEnabled()) {
            return;
        }
        int intervals = Math.max(1, axisLeft.getLabelCount() - 1);
        textPaint.setTextSize(dp(axisLeft.getTextSize()));
        textPaint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.5f));
        paint.setColor(Color.LTGRAY);
        for (int i = 0; i <= intervals; i++) {
            float value = yMin + (yMax - yMin) * i / intervals;
            float[] p = point(xMin, value);
            String label = axisLeft.getFormattedLabel(value);
            if (isHorizontal()) {
                if (axisLeft.isDrawGridLinesEnabled()) {
                    canvas.drawLine(p[0], top, p[0], bottom, paint);
                }
                if (axisLeft.isDrawLabelsEnabled()) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label, p[0], bottom + dp(4) - textPaint.ascent(), textPaint);
                }
            } else {
                if (axisLeft.isDrawGridLinesEnabled()) {
                    canvas.drawLine(left, p[1], right, p[1], paint);
                }
                if (axisLeft.isDrawLabelsEnabled()) {
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(label, left - dp(4), p[1] - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
                }
            }
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            if (isHorizontal()) {
                canvas.drawLine(left, bottom, right, bottom, paint);
            } else {
                canvas.drawLine(left, top, left, bottom, paint);
            }
        }
    }

    private void drawCategoryAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.5f));
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            if (isHorizontal()) {
                canvas.drawLine(left, top, left, bottom, paint);
            } else {
                canvas.drawLine(left, bottom, right, bottom, paint);
            }
        }
        if (!xAxis.isDrawLabelsEnabled()) {
            return;
        }
        float[] positions = xLabelPositions();
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        textPaint.setColor(Color.DKGRAY);
        float angle = xAxis.getLabelRotationAngle();
        float lineHeight = textPaint.descent() - textPaint.ascent();
        // Skips labels that would overlap: every stride-th label is drawn.
        float span = isHorizontal() ? bottom - top : right - left;
        float spacing = positions.length > 1 ? span * (positions[1] - positions[0]) / (xMax - xMin) : span;
        float needed = (angle != 0) == isHorizontal() ? maxXLabelWidth() + dp(4) : lineHeight;
        int stride = Math.max(1, (int) Math.ceil(needed / Math.max(1, spacing)));
        paint.setColor(Color.LTGRAY);
        for (int i = 0; i < positions.length; i += stride) {
            float[] p = point(positions[i], yMin);
            String label = xAxis.getFormattedLabel(positions[i]);
            if (xAxis.isDrawGridLinesEnabled()) {
                if (isHorizontal()) {
                    canvas.drawLine(left, p[1], right, p[1], paint);
                } else {
                    canvas.drawLine(p[0], top, p[0], bottom, paint);
                }
            }
            float ax = isHorizontal() ? left - dp(4) : p[0];
            float ay = isHorizontal() ? p[1] : bottom + dp(4);
            canvas.save();
            canvas.translate(ax, ay);
            canvas.rotate(angle);
            if (angle != 0) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, 0, -(textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            } else if (isHorizontal()) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, 0, -(textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            } else {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, 0, -textPaint.ascent(), textPaint);
            }
            canvas.restore();
        }
    }

    protected abstract void drawData(Canvas canvas);
}
