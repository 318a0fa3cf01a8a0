// Replacement for the PullToRefresh library's PullToRefreshBase, written from this app's calls:
// a vertical LinearLayout around the platform view it wraps (getRefreshableView()). A drag down
// that starts while the view is at its top runs the listener's pull-down method (onRefresh or
// onPullDownToRefresh); a drag up that starts at its bottom runs an OnRefreshListener2's
// onPullUpToRefresh. setRefreshing() runs the pull-down as a drag would, onRefreshComplete()
// ends it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean refreshing;
    private float downY;
    private boolean downAtTop;
    private boolean downAtBottom;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        // The wrapped view gets the XML attributes (dividers, columns...) but not the id, which
        // stays the wrapper's.
        refreshableView.setId(View.NO_ID);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Children given in XML go into the wrapped scroll view, as the content that is pulled. */
    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        if (refreshableView instanceof android.widget.ScrollView && child != refreshableView) {
            ((android.widget.ScrollView) refreshableView).addView(child, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Starts a pull-down refresh as a drag from the top would. */
    public final void setRefreshing() {
        refresh(false);
    }

    public final void onRefreshComplete() {
        refreshing = false;
    }

    private void refresh(boolean pullUp) {
        if (refreshing) {
            return;
        }
        if (onRefreshListener != null && !pullUp) {
            refreshing = true;
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            refreshing = true;
            if (pullUp) {
                onRefreshListener2.onPullUpToRefresh(this);
            } else {
                onRefreshListener2.onPullDownToRefresh(this);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downAtTop = !refreshableView.canScrollVertically(-1);
                downAtBottom = !refreshableView.canScrollVertically(1);
                break;
            case MotionEvent.ACTION_UP:
                float dy = event.getY() - downY;
                float threshold = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4;
                if (dy > threshold && downAtTop) {
                    refresh(false);
                } else if (-dy > threshold && downAtBottom) {
                    refresh(true);
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
