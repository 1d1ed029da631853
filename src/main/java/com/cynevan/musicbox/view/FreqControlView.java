/*
 * Draws one row of band frequency cells separated by thin vertical dividers, keeping each band's
 * frequency as the text of its cell and parsing it back with freqString2Number. The row stays
 * empty until setBandCount builds the cells, because the constructors run initViews while
 * bandCount is still 0. EQTableUtils later injects a column width through EQColumnResizable, and
 * that width is reused whenever the cells are rebuilt. Tapping a cell either forwards its band
 * index to the band-cell listener, or opens a NumberDialog whose result replaces the cell text and
 * is reported as the full frequency array.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.device.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FreqControlView extends LinearLayout implements View.OnClickListener, EQTableUtils.EQColumnResizable {
	
	public interface OnFreqControlListener {
		void onFreqControlUpdate(float[] freqs);
	}

	private Context ctx;
	private int bandCount;
	private TextView[] freqTxtViews = new TextView[0];
	private OnFreqControlListener listener;
	/**
	 * Dividers sit between the cells, bandCount - 1 of them, and use the same dp_0_5 width that
	 * EQTableUtils subtracts from the viewport.
	 */
	private final List<View> dividers = new ArrayList<>();
	
	// 列宽控制：由 EQTableUtils 在布局后统一注入，保证与增益行第 N 列严格对齐。
	private int columnWidthPx = 0;
	// 最后一列需要额外的像素数,用于把 hsv 内容宽度彻底填满到右边缘（消除右侧空白）
	private int lastColumnExtraPx = 0;

	/**
	 * Remembered so that cells rebuilt by setBandCount keep the current clickable state.
	 */
	private boolean cellsClickable = true;

	private EQTableUtils.OnBandCellClickListener bandCellClickListener;

	public FreqControlView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context, attrs);
	}

	public FreqControlView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context, attrs);
	}
	
	public FreqControlView(Context context) {
		this(context, null);
	}

	public FreqControlView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private void initViews(Context context, AttributeSet attrs) {
		ctx = context;
		dividers.clear();
		freqTxtViews = new TextView[bandCount];
		int dividerColor = ContextCompat.getColor(context, R.color.global_line_color);
        int dividerWidth = context.getResources().getDimensionPixelSize(R.dimen.dp_0_5);
        
        for (int i = 0; i < bandCount; i ++) {
        	freqTxtViews[i] = new TextView(context);
        	// The view id doubles as the band index, and onClick reads it back.
        	freqTxtViews[i].setId(i);
        	
        	freqTxtViews[i].setText("20");
        	freqTxtViews[i].setTextColor(ContextCompat.getColor(context, R.color.white70));
        	freqTxtViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        	freqTxtViews[i].setGravity(Gravity.CENTER);
        	freqTxtViews[i].setOnClickListener(this);
        	freqTxtViews[i].setClickable(cellsClickable);
        	
        	int cellWidth;
        	if (columnWidthPx > 0) {
                // 前 bandCount-1 列同样宽度;最后一列吃掉 EQTableUtils 算出来的余数,
                // 这样所有列加上分隔符一起刚好铺到 hsv 内容宽度的最右边缘,不留空白。
                cellWidth = (i == bandCount - 1) ? columnWidthPx + lastColumnExtraPx : columnWidthPx;
        	} else {
        		// Until a width is injected, each cell is only as wide as its text.
        		cellWidth = LayoutParams.WRAP_CONTENT;
        	}
        	LayoutParams params = new LayoutParams(
                    cellWidth,
                    LayoutParams.MATCH_PARENT);
    		addView(freqTxtViews[i], params);
    		
    		if (i < bandCount - 1) {
    			View divider = new View(context);
                divider.setBackgroundColor(dividerColor);
                LayoutParams dividerParams = new LayoutParams(
                        dividerWidth,
                        context.getResources().getDimensionPixelSize(R.dimen.dp_12));
                dividerParams.gravity = Gravity.CENTER_VERTICAL;
                addView(divider, dividerParams);
                dividers.add(divider);
    		}
        }
    }

	/**
	 * 由 {@link EQTableUtils#bindTable} 在 hsv 完成首次布局后调用，
	 * 把与 HSV 视口宽度匹配的列宽应用到所有频率单元格及分隔线。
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
	 * Does nothing until a positive width has arrived; setColumnWidth and setLastColumnExtra both
	 * run it. With a width of 215 and an extra of 3, every cell is 215 px except the last, which
	 * is 218 px.
	 */
	private void applyColumnWidth() {
		if (columnWidthPx <= 0) {
			return;
		}
		for (int i = 0; i < freqTxtViews.length; i++) {
			TextView tv = freqTxtViews[i];
			if (tv != null) {
				LayoutParams lp = (LayoutParams) tv.getLayoutParams();
				int cellWidth = (i == freqTxtViews.length - 1)
						? columnWidthPx + lastColumnExtraPx
						: columnWidthPx;
				lp.width = cellWidth;
				tv.setLayoutParams(lp);
			}
		}
		// Divider widths are reset as well, so each column still takes one cell plus one divider,
		// as EQTableUtils assumes.
		int dividerWidth = getResources().getDimensionPixelSize(R.dimen.dp_0_5);
		for (View divider : dividers) {
			LayoutParams lp = (LayoutParams) divider.getLayoutParams();
			lp.width = dividerWidth;
			divider.setLayoutParams(lp);
		}
	}

	/** 频率格是否可点击改频。 */
	public void setCellsClickable(boolean clickable) {
		this.cellsClickable = clickable;
		for (TextView tv : freqTxtViews) {
			if (tv != null) {
				tv.setClickable(clickable);
			}
		}
	}

	/** 设置频率格点击监听；非空时点击格子只回调，不再弹频率输入框。 */
	public void setOnBandCellClickListener(EQTableUtils.OnBandCellClickListener listener) {
		this.bandCellClickListener = listener;
	}

	/** 模拟点击第 bandIndex 个频率格。 */
	public void performBandCellClick(int bandIndex) {
		// Out-of-range indexes are ignored; a valid index goes through the same onClick path as a
		// tap.
		if (freqTxtViews == null || bandIndex < 0 || bandIndex >= freqTxtViews.length) {
			return;
		}
		TextView tv = freqTxtViews[bandIndex];
		if (tv != null) {
			tv.performClick();
		}
	}

	@Override
	public void onClick(View v) {
		final TextView tv = (TextView) v;
		LogUtil.d("tv id=" + tv.getId() + ", cur val: " + tv.getText().toString());
		// When a band-cell listener is set, a tap only reports the band index and no dialog opens.
		if (bandCellClickListener != null) {
			bandCellClickListener.onBandCellClick(tv.getId());
			return;
		}
		// The dialog starts from the current frequency as integer text, so a cell reading "12k"
		// opens with "12000".
		showDialog("" + (int) freqString2Number(tv.getText().toString()),
				new NumberDialog.OnNumberDialogListener() {
					@Override
					public void onNumberDialogResult(float val) {
						// The chosen value is truncated to an integer, and then every cell is
						// re-read and reported, not just the edited one.
						tv.setText("" + (int) val);
						notifyFreqControlUpdate();
					}
				});
	}
	
	private void showDialog(String data, NumberDialog.OnNumberDialogListener l) {
    	NumberDialog dialog = new NumberDialog(ctx);
        dialog.setText(data);
        dialog.setType(0);
        dialog.setValueRange(20000, 20);
        dialog.setOnNumberDialogListener(l);
        dialog.show();
    }
	
	// "12k" to 12000
	public static float freqString2Number(String freqStr) {
    	// Null or blank text yields 0; any other text that is not a number, with or without a k,
    	// makes Float.parseFloat throw NumberFormatException.
    	if (freqStr == null || freqStr.trim().isEmpty()) {
    		return 0f;
    	}
		freqStr = freqStr.trim();
		float freq = 0;
		int idx = freqStr.indexOf("k");
		// A k after at least one character multiplies by 1000, so "1.5k" gives 1500; anything
		// after the k is ignored.
		if (idx > 0) {
			freq = Float.parseFloat(freqStr.substring(0, idx));
			freq *= 1000.0f;
		} else {
			freq = Float.parseFloat(freqStr);
		}
    	
    	return freq;
    }
	
	public void setOnFreqControlListener(OnFreqControlListener l) {
		listener = l;
	}
	
	public float[] getFreqControlData() {
		// Returns one value per band in band order; each cell's text must parse as described for
		// freqString2Number.
		float[] freqs = new float[bandCount];
		for (int i = 0; i < bandCount; i ++) {
			freqs[i] = FreqControlView.freqString2Number(freqTxtViews[i].getText().toString());
		}
		return freqs;
	}
	
	private void notifyFreqControlUpdate() {
		float[] freqs = getFreqControlData();
		if (listener != null) {
			listener.onFreqControlUpdate(freqs);
		}
	}
	
	public void setFreqs(float freqs[]) {
		// freqs must have at least bandCount entries; values are truncated, so 1000.7 is shown as
		// 1000.
		for (int i = 0; i < bandCount; i ++) {
			freqTxtViews[i].setText("" + (int) freqs[i]);
		}	
	}
	
	public void setBandCount(int bandCount) {
		this.bandCount = bandCount;
		
		// Removes the old cells and dividers before initViews rebuilds them for the new count;
		// initViews also clears the divider list.
		removeAllViews();
		initViews(this.getContext(), null);
	}
}
