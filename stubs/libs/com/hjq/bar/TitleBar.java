// Stand-in for the TitleBar library (com.hjq.bar): a FrameLayout with left, title and right views built in code.
package com.hjq.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class TitleBar extends FrameLayout {

    private final float density;
    private final TextView leftView;
    private final TextView titleView;
    private final TextView rightView;
    private final View lineView;
    private OnTitleBarListener listener;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only the built-in defaults below are applied. This stub reads no custom XML attributes,
        // such as a title or icons, from attrs, whereas the library's TitleBar reads them when it
        // is inflated from a layout.
        density = getResources().getDisplayMetrics().density;
        setMinimumHeight(dp(48));

        leftView = newSideView(context);
        leftView.setCompoundDrawables(sized(new BackArrowDrawable(density)), null, null, null);
        addView(leftView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(17);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 3 / 5);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        rightView = newSideView(context);
        addView(rightView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));

        lineView = new View(context);
        lineView.setBackgroundColor(0x33FFFFFF);
        addView(lineView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(0.5f)), Gravity.BOTTOM));

        leftView.setOnClickListener(v -> {
            if (listener != null) listener.onLeftClick(this);
        });
        titleView.setOnClickListener(v -> {
            if (listener != null) listener.onTitleClick(this);
        });
        rightView.setOnClickListener(v -> {
            if (listener != null) listener.onRightClick(this);
        });
    }

    public TitleBar setOnTitleBarListener(OnTitleBarListener listener) {
        this.listener = listener;
        return this;
    }

    public TitleBar setTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    public TitleBar setLeftIcon(Drawable drawable) {
        leftView.setCompoundDrawables(sized(drawable), null, null, null);
        return this;
    }

    public TitleBar setRightIcon(Drawable drawable) {
        rightView.setCompoundDrawables(null, null, sized(drawable), null);
        return this;
    }

    public TitleBar setRightIcon(int drawableId) {
        return setRightIcon(drawableId == 0 ? null : ContextCompat.getDrawable(getContext(), drawableId));
    }

    public TitleBar setRightTitle(CharSequence text) {
        rightView.setText(text);
        return this;
    }

    public TitleBar setRightTitleColor(int color) {
        rightView.setTextColor(color);
        return this;
    }

    public TitleBar setLineVisible(boolean visible) {
        lineView.setVisibility(visible ? VISIBLE : INVISIBLE);
        return this;
    }

    public TextView getLeftView() {
        return leftView;
    }

    public TextView getRightView() {
        return rightView;
    }

    private TextView newSideView(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(15);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setCompoundDrawablePadding(dp(4));
        return view;
    }

    /** Icons are shown at 24dp whatever their own size. */
    private Drawable sized(Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, dp(24), dp(24));
        }
        return drawable;
    }

    private int dp(float value) {
        return (int) (value * density + 0.5f);
    }

    /** The default left icon: a white chevron pointing left, drawn in code. */
    private static final class BackArrowDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        BackArrowDrawable(float density) {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            float w = getBounds().width();
            float h = getBounds().height();
            path.reset();
            path.moveTo(getBounds().left + w * 0.62f, getBounds().top + h * 0.2f);
            path.lineTo(getBounds().left + w * 0.32f, getBounds().top + h * 0.5f);
            path.lineTo(getBounds().left + w * 0.62f, getBounds().top + h * 0.8f);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
