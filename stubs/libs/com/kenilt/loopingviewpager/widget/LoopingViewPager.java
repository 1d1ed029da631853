// Stand-in for the LoopingViewPager library (com.kenilt.loopingviewpager.widget): a ViewPager that loops by paging through a large virtual count over the adapter's pages.
package com.kenilt.loopingviewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * With more than one page the given adapter is wrapped: virtual position p shows page
 * p % count, and the pager starts in the middle, so both directions go on past the ends. The
 * adapter must build a new view on each instantiateItem, as a page may show twice at once.
 */
public class LoopingViewPager extends ViewPager {

    private static final int LOOPS = 1000;

    private PagerAdapter realAdapter;

    public LoopingViewPager(Context context) {
        super(context);
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        realAdapter = adapter;
        if (adapter == null) {
            super.setAdapter(null);
            return;
        }
        LoopingAdapter looping = new LoopingAdapter(adapter);
        super.setAdapter(looping);
        setCurrentItem(looping.startPosition(), false);
    }

    /** The adapter given to setAdapter. */
    public PagerAdapter getRealAdapter() {
        return realAdapter;
    }

    /** The number of real pages. */
    public int getRealCount() {
        return realAdapter == null ? 0 : realAdapter.getCount();
    }

    /** The real page shown. */
    public int getRealCurrentItem() {
        int count = getRealCount();
        return count == 0 ? 0 : getCurrentItem() % count;
    }

    private static final class LoopingAdapter extends PagerAdapter {
        private final PagerAdapter real;

        LoopingAdapter(PagerAdapter real) {
            this.real = real;
            real.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        int startPosition() {
            int count = real.getCount();
            return count > 1 ? count * (LOOPS / 2) : 0;
        }

        private int toReal(int position) {
            int count = real.getCount();
            return count == 0 ? 0 : position % count;
        }

        @Override
        public int getCount() {
            int count = real.getCount();
            return count > 1 ? count * LOOPS : count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return real.instantiateItem(container, toReal(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            real.destroyItem(container, toReal(position), object);
        }

        @Override
        public boolean isViewFromObject(android.view.View view, Object object) {
            return real.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return real.getItemPosition(object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            real.startUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            real.setPrimaryItem(container, toReal(position), object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            real.finishUpdate(container);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return real.getPageTitle(toReal(position));
        }

        @Override
        public Parcelable saveState() {
            return real.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            real.restoreState(state, loader);
        }
    }
}
