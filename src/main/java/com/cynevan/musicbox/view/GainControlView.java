/*
 * Shows one vertical seek bar per EQ band and converts each bar's progress of 0 to 200 into a gain
 * in steps of 0.1, with 100 meaning 0. Progress callbacks from a bar report the whole gain array
 * to the changing listener, and the end of a touch reports it to the change listener. A touch
 * listener on each bar decides whether a drag adjusts the bar or scrolls the enclosing horizontal
 * scroll view. Bars are built only by setBandCount, and column widths arrive from EQTableUtils
 * through EQColumnResizable, matching FreqControlView cell for cell.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.device.LogUtil;

import java.util.Arrays;

public class GainControlView extends LinearLayout implements VerticalSeekBar.OnSeekBarChangeListener, EQTableUtils.EQColumnResizable {
	
	public interface OnGainChangeListener {
		void onGainChanged(float[] gains);
	}

	public interface OnGainChangingListener {
		void onGainChanging(float[] gains);
	}

	private OnGainChangeListener onGainChangeListener;
	private OnGainChangingListener onGainChangingListener;
	private int bandCount;
	private VerticalSeekBar[] seekBars = new VerticalSeekBar[0];

	/**
	 * 列宽约束：与 FreqControlView 共享同一个列宽，由 EQTableUtils 在 hsv
	 * 完成首次布局后统一注入，保证滚动时频率/增益第 N 列严格对齐。
	 */
	private int columnWidthPx = 0;
	// 最后一列额外的像素数,与 FreqControlView 一致,保证所有列铺满到 hsv 右边缘
	private int lastColumnExtraPx = 0;

	/**
	 * 触摸拦截器：DOWN 时记录触点并禁止父级拦截；
	 * MOVE 时若水平偏移占主导且超过阈值，则把事件交还父级，让外层 HorizontalScrollView 滚动列；
	 * 若垂直偏移超过阈值，seekBar 保持焦点。
	 * UP/CANCEL 恢复父级拦截使用权。
	 */
	private static class SeekBarTouchListener implements OnTouchListener {
		/**
		 * Gesture state is kept per instance, so each bar gets its own listener.
		 */
		private float downY;
		private float downX;
		private boolean decided;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downY = event.getY();
					downX = event.getX();
					decided = false;
					// Claims the gesture at first so that parent scroll views cannot intercept
					// before the direction is known; returning false still lets the bar handle the
					// event itself.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				case MotionEvent.ACTION_MOVE:
					if (!decided) {
						float dy = Math.abs(event.getY() - downY);
						float dx = Math.abs(event.getX() - downX);
						// The threshold is 10 raw pixels: a move of dx 15, dy 4 counts as
						// horizontal and releases the lock, while dx 3, dy 12 counts as vertical
						// and keeps it.
						if (dx > dy && dx > 10) {
							// 水平主导：把事件交给父级，滚动列
							decided = true;
							v.getParent().requestDisallowInterceptTouchEvent(false);
							return false;
						}
						if (dy > 10) {
							// 垂直主导：保持 seekBar 焦点，让它调整增益
							decided = true;
							return false;
						}
					}
					return false;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Unlocking at the end of the gesture means the next gesture starts from a
					// clean state.
					v.getParent().requestDisallowInterceptTouchEvent(false);
					return false;
			}
			return false;
		}
	}

	public GainControlView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context, attrs);
	}

	public GainControlView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context, attrs);
	}
	
	public GainControlView(Context context) {
		this(context, null);
	}

	public GainControlView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private void initViews(Context context, AttributeSet attrs) {
		seekBars = new VerticalSeekBar[bandCount];
        for (int i = 0; i < bandCount; i ++) {
        	seekBars[i] = new VerticalSeekBar(context);
        	seekBars[i].setProgressDrawable(context.getDrawable(R.drawable.progress_eq_gain_vertical_drawable));
        	// Progress 100 of 200 starts every band at a gain of 0.
        	seekBars[i].setMax(200);
            seekBars[i].setProgress(100);
            seekBars[i].setSplitTrack(false);
        	seekBars[i].setThumb(context.getDrawable(R.drawable.ic_eq_gain_thumb));
            seekBars[i].setThumbOffset(0);
            seekBars[i].setOnSeekBarChangeListener(this);
            seekBars[i].setOnTouchListener(new SeekBarTouchListener());
            
            int cellWidth;
        	if (columnWidthPx > 0) {
        		// 前 bandCount-1 列同样宽度;最后一列补上余数,与 FreqControlView 一致
        		cellWidth = (i == bandCount - 1) ? columnWidthPx + lastColumnExtraPx : columnWidthPx;
        	} else {
        		// Until a width is injected, each bar takes its own wrap-content width.
        		cellWidth = LayoutParams.WRAP_CONTENT;
        	}
        	LayoutParams params = new LayoutParams(
                    cellWidth,
                    LayoutParams.MATCH_PARENT);
    		addView(seekBars[i], params);
        }
    }

	/**
	 * 由 {@link EQTableUtils#bindTable} 在 hsv 完成首次布局后调用，
	 * 把与 HSV 视口宽度匹配的列宽应用到所有 seekBar。
	 */
	@Override
	public void setColumnWidth(int widthPx) {
		this.columnWidthPx = widthPx;
		applyColumnWidth();
	}

	@Override
	public void setLastColumnExtra(int extraPx) {
		this.lastColumnExtraPx = extraPx;
		applyColumnWidth();
	}

	/**
	 * Follows the same rule as FreqControlView: nothing happens until a positive width exists, and
	 * the last bar gets the extra pixels.
	 */
	private void applyColumnWidth() {
		if (columnWidthPx <= 0) {
			return;
		}
		for (int i = 0; i < seekBars.length; i++) {
			VerticalSeekBar seekBar = seekBars[i];
			if (seekBar != null) {
				LayoutParams lp = (LayoutParams) seekBar.getLayoutParams();
				int cellWidth = (i == seekBars.length - 1)
						? columnWidthPx + lastColumnExtraPx
						: columnWidthPx;
				lp.width = cellWidth;
				seekBar.setLayoutParams(lp);
			}
		}
	}
	
	public void setOnGainChangeListener(OnGainChangeListener listener) {
		onGainChangeListener = listener;
	}

	public void setOnGainChangingListener(OnGainChangingListener listener) {
		onGainChangingListener = listener;
	}

	@Override
	public void onProgressChanged(VerticalSeekBar seekBar, int progress) {
		// Sends every band's gain, not only the moved bar's, so the listener receives the whole
		// curve.
		if (onGainChangingListener != null) {
			onGainChangingListener.onGainChanging(getGains());
		}
	}

	@Override
	public void onStartTrackingTouch(VerticalSeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(VerticalSeekBar seekBar) {
		LogUtil.d("Gain值变化" + seekBar.getProgress());
		// Releasing a bar commits the final gains to the change listener.
		notifyGainChanged(getGains());
	}
	
	private void notifyGainChanged(float[] gains) {
		LogUtil.d("notify gain changed: " + Arrays.toString(gains));

		if (onGainChangeListener != null) {
			onGainChangeListener.onGainChanged(gains);
		}
	}
	
	/**
	 * Gains come back in band order; a progress of 150 maps to +5.0, and 0 maps to -10.0.
	 */
	public float[] getGains() {
		float[] gains = new float[bandCount];
		for (int i = 0; i < bandCount; i ++) {
			gains[i] = progressToGain(seekBars[i].getProgress());
		}
		
		return gains;
	}
	
	public void setGains(float[] gains) {
		for (int i = 0; i < bandCount; i ++) {
			// The inverse of progressToGain, rounded to the nearest step: 3.46 becomes 134.6,
			// which rounds to 135 and reads back as 3.5. gains must have at least bandCount
			// entries.
			int progress = Math.round((gains[i] + 10.0f) * 10.0f);
			seekBars[i].setProgress(progress);
		}
	}

	// 200 to 10
	private float progressToGain(int progress) {
		return 0.1f * (progress - 100);
	}

	public void setBandCount(int bandCount) {
		this.bandCount = bandCount;
		
		// Drops the old bars before initViews creates bandCount new ones at a gain of 0; an
		// injected column width is kept and applied to the new bars.
		removeAllViews();
		initViews(this.getContext(), null);
	}
}
