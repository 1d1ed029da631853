/*
 * Reuses the horizontal SeekBar by swapping width and height. onMeasure and onSizeChanged hand the
 * superclass transposed dimensions, and onDraw rotates the canvas so its horizontal drawing
 * appears vertical. Touches are handled here rather than by the superclass: the vertical finger
 * position becomes progress, and start and stop tracking are reported from here. setProgress and
 * setMax resend the swapped size so the thumb is repositioned. Progress changes reach mListener
 * through a platform listener installed in init.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.cynevan.musicbox.R;

/**
 * SeekBar drawn vertically. By default the minimum is at the bottom; the isTopToBottom attribute
 * puts it at the top. Its listener receives this view, and onProgressChanged also fires for
 * setProgress calls made in code.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress);

        void onStartTrackingTouch(VerticalSeekBar seekBar);

        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    private OnSeekBarChangeListener mListener;
    private boolean mTopToBottom;
    /**
     * True from a down event until the next up or cancel. Move and up change progress only while
     * it is set.
     */
    private boolean mTracking;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekbar);
        // False by default, which puts the minimum at the bottom.
        mTopToBottom = a.getBoolean(R.styleable.VerticalSeekbar_isTopToBottom, false);
        a.recycle();

        // 进度变化统一转发给自己的监听器（包括代码调用 setProgress）
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    mListener.onProgressChanged(VerticalSeekBar.this, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Overloads rather than overrides the platform setter, because the parameter type differs.
     * Passing a SeekBar.OnSeekBarChangeListener resolves to the inherited method and replaces the
     * forwarding listener set in init.
     */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 宽高互换测量，父类按横向绘制后再旋转
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Example: a 40-wide, 300-tall request is measured by the superclass as 300x40 and
        // reported as 40x300.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes height as width so the superclass lays out the track along the view's long axis.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (mTopToBottom) {
            canvas.rotate(90);
            // Rotating 90 degrees moves the drawing off to the left. Shifting by the view width
            // brings it back, with the start of the track at the top.
            canvas.translate(0, -getWidth());
        } else {
            canvas.rotate(-90);
            // Rotating -90 and shifting by the height places the start of the track at the bottom.
            canvas.translate(-getHeight(), 0);
        }
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // 父类按视图宽度计算滑块位置，旋转后需按高度重新计算
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar consumes nothing, so the touch can go to the parent.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops scrolling parents from intercepting the drag once it starts here.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                mTracking = true;
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    trackTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTracking) {
                    trackTouchEvent(event);
                }
                // Runs even without a tracked drag so the pressed state is cleared. The stop
                // callback fires only when a drag was being tracked.
                stopTracking();
                break;
            case MotionEvent.ACTION_CANCEL:
                // 被父容器拦截（例如横向滚动）时结束拖动
                stopTracking();
                break;
        }
        // Every event is consumed while enabled, so the superclass's own touch handling never
        // runs.
        return true;
    }

    private void stopTracking() {
        setPressed(false);
        if (mTracking) {
            mTracking = false;
            if (mListener != null) {
                mListener.onStopTrackingTouch(this);
            }
        }
    }

    /**
     * 父类的 paddingLeft/paddingRight 旋转后位于轨道两端
     */
    private void trackTouchEvent(MotionEvent event) {
        int height = getHeight();
        int available = height - getPaddingLeft() - getPaddingRight();
        // Zero or less before layout, or when padding fills the height. The touch is then ignored.
        if (available <= 0) {
            return;
        }
        float pos = mTopToBottom ? event.getY() : height - event.getY();
        // Example: height 300 with paddings of 20 and 20 gives available 260. A bottom-to-top
        // touch at y 100 gives pos 200 and scale 180/260, about 0.69. With max 100 that is
        // progress 69.
        float scale = (pos - getPaddingLeft()) / available;
        scale = Math.max(0f, Math.min(1f, scale));
        // Going through setProgress repositions the thumb and lets the forwarding listener report
        // the change.
        setProgress(Math.round(scale * getMax()));
    }
}
