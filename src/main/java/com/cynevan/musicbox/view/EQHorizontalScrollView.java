package com.cynevan.musicbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every change of its horizontal scroll position, used by
 * EQTableUtils to move the scroll indicator under the EQ table.
 */
public class EQHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollListener {
        void onScroll(int scrollX);
    }

    private OnScrollListener mOnScrollListener;

    public EQHorizontalScrollView(Context context) {
        super(context);
    }

    public EQHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EQHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(l);
        }
    }
}
