package com.daltetix.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The main screen's ViewPager. Swiping between pages can be switched off through touchEnabled
 * (e.g. while a profile is open), and the listener is told of every scroll step so the toolbar
 * can follow the offset.
 */
public class SlidePager extends ViewPager {

    public interface SlidePagerEvents {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
    }

    public boolean touchEnabled = true;

    private SlidePagerEvents slidePagerListener;

    public SlidePager(Context context) {
        super(context);
    }

    public SlidePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlidePagerListener(SlidePagerEvents listener) {
        slidePagerListener = listener;
    }

    /**
     * Moves to the page with the scroll animation, so the listener sees each step on the way.
     */
    public void setCurrentItemSlow(int item) {
        setCurrentItem(item, true);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        if (slidePagerListener != null) {
            slidePagerListener.onPageScrolled(position, offset, offsetPixels);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchEnabled && super.onInterceptTouchEvent(ev);
    }
}
