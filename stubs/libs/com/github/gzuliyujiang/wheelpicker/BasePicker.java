// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker): the modal bottom dialog of every picker, a cancel / title / OK bar over a body of wheels.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Builds the whole dialog in code: a vertical root holding a 48dp header row (cancel, a weighted
 * single-line title, OK), then the one body view a subclass passes to setBodyView, which replaces
 * any earlier body. Button labels are Chinese only when the default locale's language is "zh".
 * Cancel only dismisses; OK dismisses and then calls onOk. The window sits at the bottom, and
 * onStart widens it to full width.
 */
public abstract class BasePicker extends Dialog {

    protected final Activity activity;
    private final LinearLayout rootView;
    private final TextView cancelView;
    private final TextView titleView;
    private final TextView okView;
    private View bodyView;
    private int bodyWidth = ViewGroup.LayoutParams.MATCH_PARENT;

    protected BasePicker(Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean chinese = "zh".equals(Locale.getDefault().getLanguage());

        rootView = new LinearLayout(activity);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(0, 0, 0, dp(16));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        cancelView = headerButton(chinese ? "取消" : "Cancel");
        titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        okView = headerButton(chinese ? "确定" : "OK");
        header.addView(cancelView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(okView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        setContentView(rootView);

        cancelView.setOnClickListener(v -> dismiss());
        okView.setOnClickListener(v -> {
            dismiss();
            onOk();
        });
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    /** The picked value goes to the picker's listener. */
    protected abstract void onOk();

    protected void setBodyView(View view) {
        if (bodyView != null) {
            rootView.removeView(bodyView);
        }
        bodyView = view;
        rootView.addView(view, bodyParams());
    }

    /** Body width in dp, centred. */
    public void setBodyWidth(int widthDp) {
        bodyWidth = dp(widthDp);
        if (bodyView != null) {
            bodyView.setLayoutParams(bodyParams());
        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    /** The OK button; a click confirms the selection. */
    public TextView getOkView() {
        return okView;
    }

    public TextView getCancelView() {
        return cancelView;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private LinearLayout.LayoutParams bodyParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bodyWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    private TextView headerButton(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(15);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), 0, dp(16), 0);
        return view;
    }

    protected int dp(float value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
