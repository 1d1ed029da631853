// Stand-in for the LoopingViewPager library (com.kenilt.loopingviewpager.scroller): moves a ViewPager on by one page every interval while it is attached.
package com.kenilt.loopingviewpager.scroller;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.viewpager.widget.ViewPager;

import com.kenilt.loopingviewpager.widget.LoopingViewPager;

public class AutoScroller {

    private final ViewPager viewPager;
    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private boolean attached;
    private boolean resumed = true;

    /** lifecycle may be null; when given, scrolling stops while it is not resumed. */
    public AutoScroller(ViewPager viewPager, Lifecycle lifecycle, long interval) {
        this.viewPager = viewPager;
        this.interval = interval;
        viewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                attached = true;
                schedule();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                attached = false;
                handler.removeCallbacks(tick);
            }
        });
        if (lifecycle != null) {
            resumed = lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
            lifecycle.addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == Lifecycle.Event.ON_RESUME) {
                    resumed = true;
                    schedule();
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    resumed = false;
                    handler.removeCallbacks(tick);
                }
            });
        }
        // A user drag restarts the wait, so a page is never moved right after the user moved it.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    handler.removeCallbacks(tick);
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    schedule();
                }
            }
        });
        if (viewPager.isAttachedToWindow()) {
            attached = true;
            schedule();
        }
    }

    private void schedule() {
        handler.removeCallbacks(tick);
        if (attached && resumed) {
            handler.postDelayed(tick, interval);
        }
    }

    /** One step: with more than one page, the next page, and after the last the first. */
    private void tick() {
        int realCount = viewPager instanceof LoopingViewPager
                ? ((LoopingViewPager) viewPager).getRealCount()
                : viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        if (realCount > 1) {
            int next = viewPager.getCurrentItem() + 1;
            if (next >= count) {
                viewPager.setCurrentItem(0, false);
            } else {
                viewPager.setCurrentItem(next, true);
            }
        }
        schedule();
    }
}
