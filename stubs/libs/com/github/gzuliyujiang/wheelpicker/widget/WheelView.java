// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker.widget): one wheel, an android.widget.NumberPicker over a list of items.
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends NumberPicker {

    /** The text of one item. */
    public interface ItemFormatter {
        String format(Object item);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(WheelView wheelView, int position);
    }

    private final List<Object> items = new ArrayList<>();
    private ItemFormatter itemFormatter;
    private OnItemSelectedListener listener;

    public WheelView(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener((picker, oldValue, newValue) -> notifySelected());
    }

    /** Shows the items and selects the one at position (kept within the list). */
    public void setData(List<?> data, int position) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        String[] texts = new String[Math.max(1, items.size())];
        texts[0] = "";
        for (int i = 0; i < items.size(); i++) {
            texts[i] = formatItem(items.get(i));
        }
        // The old texts must go before the range shrinks.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(texts.length - 1);
        setDisplayedValues(texts);
        setValue(Math.max(0, Math.min(position, texts.length - 1)));
        setWrapSelectorWheel(false);
    }

    public List<Object> getData() {
        return new ArrayList<>(items);
    }

    /** The selected position, or -1 when the wheel is empty. */
    public int getCurrentPosition() {
        return items.isEmpty() ? -1 : getValue();
    }

    /** The selected item, or null when the wheel is empty. */
    public Object getCurrentItem() {
        return items.isEmpty() ? null : items.get(getValue());
    }

    public String formatItem(int position) {
        return position >= 0 && position < items.size() ? formatItem(items.get(position)) : "";
    }

    public String formatItem(Object item) {
        if (item == null) {
            return "";
        }
        return itemFormatter != null ? itemFormatter.format(item) : item.toString();
    }

    public void setItemFormatter(ItemFormatter itemFormatter) {
        this.itemFormatter = itemFormatter;
        setData(new ArrayList<>(items), getValue());
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Moves to position and reports it as a scroll by the user does. Tests pick values with this. */
    public void selectPosition(int position) {
        setValue(Math.max(0, Math.min(position, getMaxValue())));
        notifySelected();
    }

    private void notifySelected() {
        if (listener != null && !items.isEmpty()) {
            listener.onItemSelected(this, getValue());
        }
    }
}
