// Replacement for the MagicIndicator library's TriangularPagerIndicator, written from this app's
// calls: a line along the bottom of the strip with a small triangle under the title of the page
// shown, following the pager as it scrolls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.List;

public class TriangularPagerIndicator extends View implements IPagerIndicator {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private List<View> titleViews = new ArrayList<View>();
    private int position;
    private float positionOffset;

    public TriangularPagerIndicator(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
    }

    public void setLineColor(int lineColor) {
        paint.setColor(lineColor);
        invalidate();
    }

    @Override
    public void setTitleViews(List<View> titleViews) {
        this.titleViews = titleViews;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (position < 0 || position >= titleViews.size()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float lineHeight = 1 * density;
        float triangleHeight = 4 * density;
        float triangleWidth = 14 * density;
        View current = titleViews.get(position);
        float x = current.getLeft() + current.getWidth() / 2f;
        if (positionOffset > 0 && position + 1 < titleViews.size()) {
            View next = titleViews.get(position + 1);
            x += (next.getLeft() + next.getWidth() / 2f - x) * positionOffset;
        }
        float bottom = getHeight();
        canvas.drawRect(0, bottom - lineHeight, getWidth(), bottom, paint);
        path.reset();
        path.moveTo(x - triangleWidth / 2, bottom - lineHeight);
        path.lineTo(x, bottom - lineHeight - triangleHeight);
        path.lineTo(x + triangleWidth / 2, bottom - lineHeight);
        path.close();
        canvas.drawPath(path, paint);
    }
}
