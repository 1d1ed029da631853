/*
 * Builds, in code, a titled card holding a three-segment pill row that picks a strength and
 * reports it as an algorithm value. A tap selects its segment and notifies the listener.
 * setStrength selects from a device value without notifying, so updates made by code are not
 * echoed back as user changes.
 */
package com.cynevan.musicbox.ui.device.dah8972;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynevan.musicbox.R;

/** Horizontal Off/Low/High strength selector mapping to algorithm values 0/2/4. */
public final class DAH8972MatrixCoreView extends LinearLayout {

    public interface OnStrengthChangedListener {
        void onStrengthChanged(int algorithmValue);
    }

    /**
     * Segment i reports algorithmValues[i]: Off is 0, Low is 2 and High is 4.
     */
    private final int[] algorithmValues = {0, 2, 4};
    private final TextView[] buttons = new TextView[algorithmValues.length];
    private OnStrengthChangedListener listener;
    /**
     * -1 means nothing is chosen yet. No segment is highlighted until setStrength runs or a
     * segment is tapped.
     */
    private int selectedIndex = -1;

    public DAH8972MatrixCoreView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Every pixel size goes through dp() so it scales with density; for example, 14dp is 42px
        // at density 3.
        int p = dp(14);
        setPadding(p, p, p, p);
        setBackgroundResource(R.drawable.round_back_8dp);

        TextView title = new TextView(context);
        title.setText("Matrix Core矩阵音效");
        title.setTextColor(Color.WHITE);
        title.setTextSize(14);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        // A radius of 17dp is half the 34dp row height, which makes the row and the selected
        // segment pill-shaped.
        row.setBackground(rounded(17, Color.parseColor("#1FFFFFFF")));
        LayoutParams rowLp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(34));
        rowLp.topMargin = dp(12);
        addView(row, rowLp);

        int[] labels = {R.string.dah8972_effect_algo_off, R.string.matrix_core_low, R.string.matrix_core_high};
        for (int i = 0; i < buttons.length; i++) {
            TextView button = new TextView(context);
            button.setText(labels[i]);
            button.setTextSize(13);
            button.setGravity(Gravity.CENTER);
            final int index = i;
            button.setOnClickListener(v -> select(index, true));
            // Width 0 with weight 1 gives each of the three segments an equal share of the row.
            row.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            buttons[i] = button;
        }
    }

    public void setOnStrengthChangedListener(OnStrengthChangedListener listener) {
        this.listener = listener;
    }

    /**
     * A value missing from the table, such as 3, falls back to Off without notifying the listener.
     */
    public void setStrength(int algorithmValue) {
        for (int i = 0; i < algorithmValues.length; i++) {
            if (algorithmValues[i] == algorithmValue) {
                select(i, false);
                return;
            }
        }
        select(0, false);
    }

    /**
     * dispatch is true only for taps, and tapping the already selected segment still notifies
     * again.
     */
    private void select(int index, boolean dispatch) {
        selectedIndex = index;
        for (int i = 0; i < buttons.length; i++) {
            boolean selected = i == index;
            buttons[i].setTextColor(selected ? Color.WHITE : Color.parseColor("#99FFFFFF"));
            // The chosen segment gets a new rounded drawable, and the other segments lose their
            // backgrounds.
            buttons[i].setBackground(selected ? rounded(17, Color.parseColor("#B21DB3")) : null);
        }
        if (dispatch && listener != null) {
            listener.onStrengthChanged(algorithmValues[index]);
        }
    }

    private GradientDrawable rounded(int dp, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(dp));
        drawable.setColor(color);
        return drawable;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; for example, 17dp at density 2.75 is 46.75, which becomes
        // 47px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
