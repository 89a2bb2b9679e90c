// Stand-in for the Android-PullToRefresh PullToRefreshListView: a ListView that, pulled down far
// enough while at its top, slides down and calls its refresh listener, and slides back on
// onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Unlike the library, where this view extends PullToRefreshAdapterViewBase and wraps a ListView
 * reached through getRefreshableView, this stub is itself the ListView and shows no loading
 * header: the whole list shifts down by half the pull, capped at 64dp.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshListView refreshView);
    }

    private final float pullThreshold;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    /** Raw y where the pull began, NaN while no pull is under way. */
    private float pullStartY = Float.NaN;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullThreshold = 64 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void onRefreshComplete() {
        refreshing = false;
        setTranslationY(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (!refreshing) {
                    if (Float.isNaN(pullStartY) && isAtTop()) {
                        pullStartY = event.getRawY();
                    }
                    if (!Float.isNaN(pullStartY)) {
                        setTranslationY(Math.max(0, Math.min((event.getRawY() - pullStartY) / 2, pullThreshold)));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!refreshing) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && getTranslationY() >= pullThreshold) {
                        refreshing = true;
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh(this);
                        }
                    } else {
                        setTranslationY(0);
                    }
                }
                pullStartY = Float.NaN;
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean isAtTop() {
        return getChildCount() == 0
                || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }
}
