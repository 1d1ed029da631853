/*
 * Lets the user view and edit the angles of seven speakers and one LEP point, either by typing
 * values into a dialog opened from text boxes or by dragging icons around a circular canvas. The
 * outer module owns the shared state: the speakerAngles list, lepAngle, the angle text views and
 * the change listener. The inner SpeakerPositionView is a non-static inner class, so it reads and
 * writes that same state directly. Angles are whole degrees, with 0 at the top and values
 * increasing clockwise. Dialog confirmations and finished drags report to the listener with
 * channels 1 to 7 for the speakers and 8 for LEP, while setSpeakerPosition applies values without
 * notifying. Call initSpeakerPositionView after construction, because until then dialog
 * confirmations and setSpeakerPosition change nothing.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cynevan.musicbox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 扬声器位置管理模块
 * 负责扬声器位置的显示和编辑
 */
public class SpeakerPositionModule {
    
    /**
     * Layout inflated in init without a parent; getView hands it to the caller to attach.
     */
    private View rootView;
    private FrameLayout speakerContainer;
    /**
     * Stays null until initSpeakerPositionView runs; the dialog and setSpeakerPosition store
     * angles only through this view, so their edits are dropped while it is null.
     */
    private SpeakerPositionView speakerPositionView;
    /* 7个扬声器的角度与 LEP 的角度 */
    private List<Integer> speakerAngles = new ArrayList<>();   
    /**
     * Written in place by the inner view on drags, dialog confirmations and setSpeakerPosition, so
     * it holds the LEP angle last shown on the canvas.
     */
    private int lepAngle = 0;
    
    /**
     * Index order here fixes the mapping used throughout: index 0 is SL and listener channel 1, up
     * to index 6, which is BL and channel 7.
     */
    private String[] speakerLabels = {"SL", "L", "C", "R", "SR", "BR", "BL"};
    
    // 扬声器位置变化监听器接口
    public interface OnSpeakerPositionChangeListener {
        /**
         * 扬声器位置变化回调
         * @param speakerIndex 通道号 1 ~ 7 为 7个扬声器，8 为 LEP
         * @param angle 角度
         */
        void onSpeakerPositionChanged(int speakerIndex, int angle);
    }
    
    /**
     * Only one listener is held; a later setter call replaces it, and null turns notifications off
     * because every call site checks for null.
     */
    private OnSpeakerPositionChangeListener positionChangeListener;
    private Context context;
    
    // 画布图片资源
    private Bitmap backgroundBitmap;
    private Bitmap speakerBitmap;
    private List<Integer> speakerRotationAngles = new ArrayList<>();
    private int lepRotationAngle = 0;
    
    // 角度文本框
    private TextView[] speakerAngleTextViews = new TextView[7]; // 每个扬声器角度文本框
    private TextView lepAngleTextView; // LEP角度文本框
    /**
     * Set true only while this class itself calls setText, both in the outer module and in the
     * inner view.
     */
    private boolean isUpdatingText = false; // 标记是否正在更新文本
    
    // 设备启用状态
    private boolean isEnabled = true;
    
    /**
     * The context is kept for inflating the layout, reading the dialog title strings and opening
     * the dialogs.
     */
    public SpeakerPositionModule(Context context) {
        this.context = context;
        init();
    }
    
    /**
     * Defaults must be filled before initTextViews, because updateAngleTextViews reads one entry
     * of speakerAngles per text view.
     */
    private void init() {
        // 初始化默认角度
        speakerAngles.add(270);  // SL
        // Defaults put C at the top (0), the front pair 45 degrees either side of it, the
        // surrounds at the sides (270 and 90) and the backs 45 degrees off the bottom.
        speakerAngles.add(315);  // L
        speakerAngles.add(0);    // C
        speakerAngles.add(45);   // R
        speakerAngles.add(90);   // SR
        speakerAngles.add(135);  // BR
        speakerAngles.add(225);  // BL
        
        // LEP默认角度设置为0度
        lepAngle = 0;
        
        // 初始化旋转角度列表
        for (int i = 0; i < speakerAngles.size(); i++) {
            // The rotation list starts as an entry-for-entry copy of the angles.
            speakerRotationAngles.add(speakerAngles.get(i));
        }
        lepRotationAngle = lepAngle; // 设置LEP初始旋转角度
        
        // 创建根视图
        rootView = LayoutInflater.from(context).inflate(R.layout.module_speaker_position, null);
        
        // 找到SpeakerPositionView容器
        speakerContainer = rootView.findViewById(R.id.speaker_position_container);

        // 初始化文本框访问对象
        initTextViews();
    }
    
    /**
     * 初始化文本框访问，统一管理所有文本框的访问
     */
    private void initTextViews() {
        // 初始化扬声器角度文本框
        speakerAngleTextViews[0] = rootView.findViewById(R.id.et_sl_angle);
        // Slot order must match speakerLabels and speakerAngles, because slot i shows
        // speakerAngles.get(i) and a click on it edits index i.
        speakerAngleTextViews[1] = rootView.findViewById(R.id.et_l_angle);
        speakerAngleTextViews[2] = rootView.findViewById(R.id.et_c_angle);
        speakerAngleTextViews[3] = rootView.findViewById(R.id.et_r_angle);
        speakerAngleTextViews[4] = rootView.findViewById(R.id.et_sr_angle);
        speakerAngleTextViews[5] = rootView.findViewById(R.id.et_br_angle);
        speakerAngleTextViews[6] = rootView.findViewById(R.id.et_bl_angle);
        
        // 初始化LEP角度文本框
        lepAngleTextView = rootView.findViewById(R.id.et_lep_angle);
        
        // 更新文本显示
        updateAngleTextViews();
        
        // 添加点击事件监听器
        addClickListeners();
    }
    
    /**
     * Taps open an editing dialog only while the module is enabled; the check runs at click time,
     * so setEnabled(false) blocks dialogs without removing the listeners.
     */
    private void addClickListeners() {
        // 为扬声器角度文本框添加点击事件
        for (int i = 0; i < speakerAngleTextViews.length; i++) {
            // Copying the loop variable into a final local gives each anonymous listener its own
            // fixed index.
            final int index = i;
            speakerAngleTextViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEnabled) {
                        showAngleInputDialog(index);
                    }
                }
            });
        }
        
        // 为LEP角度文本框添加点击事件
        lepAngleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled) {
                    showLEPAngleInputDialog();
                }
            }
        });
    }
    
    /**
     * Opens the dialog prefilled with the current angle of speaker index (0 to 6); on confirm the
     * view stores the value and the listener receives channel index + 1.
     */
    private void showAngleInputDialog(final int index) {
        // 创建标题
        String title = String.format(context.getString(R.string.speaker_position_setting_title), speakerLabels[index]);
        
        // 转换角度为显示值
        int displayAngle = convertAngleToDisplay(speakerAngles.get(index));
        
        // 显示AngleInputDialog
        AngleInputDialog dialog = new AngleInputDialog(
            context, 
            title, 
            displayAngle, 
            new AngleInputDialog.OnAngleConfirmListener() {
                // Example: confirming 30 for index 2 (C) stores 30 in speakerAngles, moves the C
                // icon, rewrites its text box and reports channel 3 with angle 30.
                @Override
                public void onConfirm(int angle) {
                    // 将显示角度转换回实际角度
                    int actualAngle = convertDisplayToActualAngle(angle);
                    
                    // 更新SpeakerPositionView中的位置
                    if (speakerPositionView != null) {
                        // The view updates the list, the canvas point and the text box together;
                        // without the view nothing is saved and the listener is not called.
                        speakerPositionView.updateSpeakerPositionByIndex(index, actualAngle);
                        
                        // 调用位置变化监听器
                        if (positionChangeListener != null) {
                            positionChangeListener.onSpeakerPositionChanged(index + 1, actualAngle); // 通道从1开始
                        }
                    }
                }
                
                // Cancel leaves the angles, the canvas and the listener untouched.
                @Override
                public void onCancel() {
                    // 取消时不做任何操作
                }
            }
        );
        dialog.show();
    }
    
    /**
     * Same flow as showAngleInputDialog, but for the single LEP value, which is reported as
     * channel 8.
     */
    private void showLEPAngleInputDialog() {
        // 创建标题
        String title = context.getString(R.string.lep_position_setting_title);
        
        // 转换角度为显示值
        int displayAngle = convertAngleToDisplay(lepAngle);
        
        // 显示AngleInputDialog
        AngleInputDialog dialog = new AngleInputDialog(
            context, 
            title, 
            displayAngle, 
            new AngleInputDialog.OnAngleConfirmListener() {
                @Override
                public void onConfirm(int angle) {
                    // 将显示角度转换回实际角度
                    int actualAngle = convertDisplayToActualAngle(angle);
                    
                    // 更新SpeakerPositionView中的LEP位置
                    if (speakerPositionView != null) {
                        speakerPositionView.updateLEPPosition(actualAngle);
                        
                        // 调用位置变化监听器
                        if (positionChangeListener != null) {
                            // Channel 8 for LEP is also used by the drag handler, so both input
                            // paths share one numbering.
                            positionChangeListener.onSpeakerPositionChanged(8, actualAngle); // LEP通道为8
                        }
                    }
                }
                
                @Override
                public void onCancel() {
                    // 取消时不做任何操作
                }
            }
        );
        dialog.show();
    }
    
    /**
     * 更新所有角度文本框内容
     */
    private void updateAngleTextViews() {
        // 设置标记
        isUpdatingText = true;
        
        // 更新扬声器角度文本框
        for (int i = 0; i < speakerAngles.size(); i++) {
            // The loop bound is the list size while the array has seven slots, so the two must
            // keep the same length.
            speakerAngleTextViews[i].setText(String.valueOf(speakerAngles.get(i)));
        }
        
        // 更新LEP角度文本框
        lepAngleTextView.setText(String.valueOf(lepAngle));
        
        // 恢复标记
        isUpdatingText = false;
    }
    
    /**
     * 强制刷新UI
     */
    public void forceRefreshUI() {
        // Rewrites every text box from the stored angles, then recomputes all canvas points and
        // redraws; useful when the shared angles changed without going through the view's update
        // methods.
        updateAngleTextViews();
        if (speakerPositionView != null) {
            // Private to the inner class, yet callable here because Java lets an enclosing class
            // reach its inner class's private members.
            speakerPositionView.updateSpeakerPositions();
            speakerPositionView.invalidate();
        }
    }
    
    /**
     * Creates the canvas view, copies the current enabled state into it and adds it centered in
     * the container; until this runs, angles can't be edited.
     */
    public void initSpeakerPositionView(Context context) {
        // 创建SpeakerPositionView
        speakerPositionView = new SpeakerPositionView(context);
        speakerPositionView.setEnabled(isEnabled);
        
        // 设置尺寸和位置
        int size = dpToPx(350, context);
        // The 50 is subtracted in raw pixels, not dp: at density 2 the view is 700 by 650 pixels.
        int height = size - 50; // 高度减少50像素
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, height);
        params.gravity = android.view.Gravity.CENTER;
        speakerPositionView.setLayoutParams(params);
        
        // 添加到容器
        speakerContainer.addView(speakerPositionView);
    }
    
    /**
     * Truncates toward zero: 350 dp at density 2.625 gives 918.75, which becomes 918.
     */
    private int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
    
    public View getView() {
        return rootView;
    }
    
    /**
     * 设置设备启用状态
     * @param enabled 是否启用
     */
    public void setEnabled(boolean enabled) {
        // This flag is checked by the text-box click listeners; the canvas view keeps its own
        // copy, updated below.
        this.isEnabled = enabled;
        
        // 更新SpeakerPositionView的启用状态
        if (speakerPositionView != null) {
            speakerPositionView.setEnabled(enabled);
        }
        
        // 更新文本框的透明度
        for (TextView textView : speakerAngleTextViews) {
            // Disabled boxes are drawn at half opacity, and their clicks do nothing while the flag
            // is false.
            textView.setAlpha(enabled ? 1.0f : 0.5f);
        }
        lepAngleTextView.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void setOnSpeakerPositionChangeListener(OnSpeakerPositionChangeListener listener) {
        this.positionChangeListener = listener;
    }
    
    /**
     * 设置扬声器位置
     * @param channel 通道号（1-7为7个扬声器，8为LEP）
     * @param angle 角度
     */
    public void setSpeakerPosition(int channel, int angle) {
        // Without the canvas view the call does nothing at all, not even the text refresh.
        if (speakerPositionView != null) {
            // Channels 1 to 7 map to list indexes 0 to 6 and channel 8 to LEP; any other channel
            // changes no angle but still refreshes the text boxes. No listener is called here, so
            // values applied from outside are not reported back.
            if (channel >= 1 && channel <= 7) {
                // 更新指定通道的扬声器位置
                speakerPositionView.updateSpeakerPositionByIndex(channel - 1, angle);
            } else if (channel == 8) {
                // 更新LEP位置
                speakerPositionView.updateLEPPosition(angle);
            }
            // The view has already rewritten the one changed box; this rewrites all of them from
            // the shared state.
            updateAngleTextViews();
        }
    }
    
    // ========== Helper Methods ==========
    
    /**
     * 将实际角度转换为显示角度
     * 在这里直接返回实际角度
     */
    private int convertAngleToDisplay(int actualAngle) {
        // Identity mapping, so displayed and stored angles are the same numbers; any conversion
        // put here needs the matching inverse in convertDisplayToActualAngle for the dialog round
        // trip.
        return actualAngle;
    }
    
    /**
     * 将显示角度转换为实际角度
     * 在这里直接返回显示角度
     */
    private int convertDisplayToActualAngle(int displayAngle) {
        // Inverse of convertAngleToDisplay, applied to every value the dialog returns.
        return displayAngle;
    }
    
    /**
     * 扬声器配置查看器 - 使用 Canvas 绘制
     * 支持点击拖拽旋转扬声器位置
     */
    public class SpeakerPositionView extends FrameLayout {
        
        /**
         * One Paint is shared by the background, icons, fallback circles and labels, so each draw
         * sets the color and size it needs.
         */
        private Paint paint;
        /**
         * Center and radii stay zero until onSizeChanged, so points computed before layout all sit
         * at the view origin.
         */
        private float centerX, centerY;
        /**
         * Speakers sit on the outer ring and LEP on the inner one.
         */
        private float outerRadius, innerRadius;
        /**
         * Inner copy of the labels; label i is drawn beside speakerPositions[i].
         */
        private String[] speakerLabels = {"SL", "L", "C", "R", "SR", "BR", "BL"};
        
        /**
         * These shadow the outer module's bitmaps of the same names; only these are loaded and
         * drawn.
         */
        private Bitmap backgroundBitmap;
        private Bitmap speakerBitmap;
        
        // 扬声器位置坐标
        private PointF[] speakerPositions = new PointF[7];
        /**
         * Pixel point derived from lepAngle, rebuilt whenever the angle or the view size changes.
         */
        private PointF lepPosition;
        
        // 拖拽控制
        private int draggedSpeakerIndex = -1;
        /**
         * Item under the finger: -1 for none, 0 to 6 for a speaker and 7 for LEP.
         */
        private List<Integer> speakerRotationAngles = new ArrayList<>();
        /**
         * Mirrors lepAngle each time LEP moves.
         */
        private int lepRotationAngle = 0;
        
        // 设备启用状态
        private boolean isEnabled = true;
        
        public SpeakerPositionView(Context context) {
            super(context);
            initPaint();
            // FrameLayout skips onDraw by default; clearing this flag makes the canvas drawing
            // run.
            setWillNotDraw(false);
            
            // 加载图片资源
            try {
                // 加载扬声器图片
                Bitmap originalSpeaker = BitmapFactory.decodeResource(getResources(), R.drawable.ic_multi_speaker);
                // 加载背景图片
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_multi_back);
                
                // If decoding fails or throws, speakerBitmap stays null and onDraw falls back to
                // circles.
                if (originalSpeaker != null) {
                    // 计算缩放比例，保持原始宽高比
                    int targetHeight = dpToPx(32, context);
                    // Example: a 64 by 48 source at density 2 gives a target height of 64, a ratio
                    // of 1.333 and a width of 85 after rounding.
                    float aspectRatio = (float) originalSpeaker.getWidth() / (float) originalSpeaker.getHeight();
                    int targetWidth = Math.round(targetHeight * aspectRatio);
                    
                    // 缩放扬声器图片
                    speakerBitmap = Bitmap.createScaledBitmap(originalSpeaker, targetWidth, targetHeight, true);
                    // 回收原始图片
                    originalSpeaker.recycle();
                }
            } catch (Exception e) {
                // 如果图片加载失败，使用默认方式绘制
            }
            
            // 初始化扬声器位置
            updateSpeakerPositions();
        }
        
        /**
         * Center alignment makes the x passed to drawText the horizontal middle of each label.
         */
        private void initPaint() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
        }
        
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Runs on first layout and on every size change, so the center follows the actual view
            // size.
            centerX = w / 2f;
            centerY = h / 2f;
            // 外圈和内圈半径
            outerRadius = dpToPx(117.5f, getContext());
            innerRadius = dpToPx(63.75f, getContext());
            
            // Points computed in the constructor used zero sizes, so they are rebuilt here.
            updateSpeakerPositions();
        }
        
        /**
         * 更新扬声器位置坐标
         * 角度定义：
         * - 0° = 正北（上）
         * - 90° = 正东（右）
         * - 180° = 正南（下）
         * - 270° = 正西（左）
         */
        private void updateSpeakerPositions() {
            // 初始化默认角度（如果speakerAngles为空）
            if (speakerAngles.size() == 0) {
                // Defaults are refilled only if the shared list is empty, since the loops below
                // need one angle per speaker.
                speakerAngles.add(270);  // SL
                speakerAngles.add(315);  // L
                speakerAngles.add(0);    // C
                speakerAngles.add(45);   // R
                speakerAngles.add(90);   // SR
                speakerAngles.add(135);  // BR
                speakerAngles.add(225);  // BL
            }
            
            // 确保旋转角度列表与角度列表同步
            while (speakerRotationAngles.size() < speakerAngles.size()) {
                // Pads the rotation list with the matching angles so that both lists have an entry
                // for every speaker.
                speakerRotationAngles.add(speakerAngles.get(speakerRotationAngles.size()));
            }
            
            // 初始化扬声器位置数组
            if (speakerPositions == null || speakerPositions.length < speakerAngles.size()) {
                // The array grows to the list size but is never shrunk.
                speakerPositions = new PointF[speakerAngles.size()];
            }
            
            // 7个扬声器（使用speakerAngles中的角度）
            for (int i = 0; i < speakerAngles.size(); i++) {
                // Subtracting 90 turns the top-is-zero convention into the east-is-zero angle that
                // cos and sin use. Example: 0 gives -90, so cos is 0 and sin is -1, placing the
                // point straight above the center; 90 gives 0 and a point to the right. Because
                // screen y points down, larger angles move clockwise.
                double rad = Math.toRadians(speakerAngles.get(i) - 90); // 转换为弧度，并调整90度
                float x = centerX + (float)(outerRadius * Math.cos(rad));
                float y = centerY + (float)(outerRadius * Math.sin(rad));
                speakerPositions[i] = new PointF(x, y);
                
                // 同步旋转角度
                if (speakerRotationAngles.size() > i) {
                    // The rotation angle simply copies the position angle.
                    speakerRotationAngles.set(i, speakerAngles.get(i));
                } else {
                    speakerRotationAngles.add(speakerAngles.get(i));
                }
            }
            
            // LEP的位置（使用lepAngle中的角度），显示在内圈位置
            double lepRad = Math.toRadians(lepAngle - 90);
            // Same conversion as for the speakers, but on the inner ring.
            float lepX = centerX + (float)(innerRadius * Math.cos(lepRad));
            float lepY = centerY + (float)(innerRadius * Math.sin(lepRad));
            lepPosition = new PointF(lepX, lepY);
            lepRotationAngle = lepAngle;
        }
        
        /**
         * 根据扬声器位置更新指定扬声器的位置
         * @param index 扬声器索引 (0-6)
         * @param angle 角度 (0-360)
         */
        public void updateSpeakerPositionByIndex(int index, int angle) {
             // 确保数据已初始化
             if (speakerAngles.size() == 0 || speakerRotationAngles.size() == 0 || speakerPositions == null || speakerPositions.length <= index) {
                 // Rebuilds everything first if any shared structure is empty or too short for
                 // index.
                 updateSpeakerPositions();
             }
             
             // 验证索引范围
             if (index < 0 || index >= speakerAngles.size() || index >= speakerRotationAngles.size()) {
                 // Out-of-range indexes are ignored silently: nothing is stored and nothing is
                 // redrawn.
                 return;
             }
             
             // 验证speakerPositions数组已初始化且索引有效
             if (speakerPositions == null || index >= speakerPositions.length) {
                 return;
             }
            
            // 更新角度列表
            speakerAngles.set(index, angle);
            // Writes into the outer module's list, which the text boxes, onDraw and the listener
            // calls all read.
            speakerRotationAngles.set(index, angle);
            
            // 重新计算位置
            double rad = Math.toRadians(angle - 90); // 调整90度
            // Example with center (350, 325) and outer radius 235: angle 45 gives -45 degrees, so
            // x is about 350 + 166 = 516 and y about 325 - 166 = 159, up and to the right.
            float x = centerX + (float)(outerRadius * Math.cos(rad));
            float y = centerY + (float)(outerRadius * Math.sin(rad));
            speakerPositions[index] = new PointF(x, y);
            
            // 更新文本框显示
            if (speakerAngleTextViews != null && index < speakerAngleTextViews.length) {
                // Only the changed box is rewritten and no listener is called; callers decide
                // whether to notify.
                isUpdatingText = true;
                speakerAngleTextViews[index].setText(String.valueOf(angle));
                isUpdatingText = false;
            }
            
            // 刷新视图
            invalidate();
        }
        
        /**
         * 更新LEP位置
         * @param angle LEP角度 (0-360)
         */
        public void updateLEPPosition(int angle) {
            // 更新LEP角度
            lepAngle = angle;
            // Unlike the speaker update, there is no range check: any int is stored, and the
            // trigonometry wraps it onto the circle.
            lepRotationAngle = angle;
            
            // 重新计算位置
            double rad = Math.toRadians(angle - 90); // 调整90度
            float x = centerX + (float)(innerRadius * Math.cos(rad));
            float y = centerY + (float)(innerRadius * Math.sin(rad));
            lepPosition = new PointF(x, y);
            
            // 更新文本框显示
            if (lepAngleTextView != null) {
                isUpdatingText = true;
                lepAngleTextView.setText(String.valueOf(angle));
                isUpdatingText = false;
            }
            
            // 刷新视图
            invalidate();
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            // 绘制背景图片
            if (backgroundBitmap != null) {
                // Centers the background on the view at its own pixel size, with no scaling.
                float bgX = centerX - backgroundBitmap.getWidth() / 2f;
                float bgY = centerY - backgroundBitmap.getHeight() / 2f;
                canvas.drawBitmap(backgroundBitmap, bgX, bgY, paint);
            }
            
            // 绘制7个扬声器（使用图片或图表表示）
            for (int i = 0; i < speakerPositions.length; i++) {
                PointF pos = speakerPositions[i];
                // The icon turns with its angle: at 0 it is rotated 90 degrees and at 90 it is
                // rotated 180, so every icon keeps the same orientation relative to the center.
                float rotationAngle = speakerAngles.get(i) + 90;
                // Labels sit 23 dp further out along the speaker's own radial direction, so they
                // stay beyond the ring at any angle.
                int textOffsetDistance = dpToPx(23, getContext());
                
                // 计算文本偏移位置（根据角度计算偏移量）
                double rad = Math.toRadians(speakerAngles.get(i) - 90); // 调整90度
                float textOffsetX = (float)(textOffsetDistance * Math.cos(rad));
                float textOffsetY = (float)(textOffsetDistance * Math.sin(rad));
                
                // 绘制扬声器图片
                if (speakerBitmap != null) {
                    // save and restore confine the translate and rotate to this one icon, so
                    // labels and later icons are drawn unrotated.
                    canvas.save();
                    // 移动到扬声器位置
                    canvas.translate(pos.x, pos.y);
                    // 旋转角度
                    canvas.rotate(rotationAngle);
                    
                    // 绘制扬声器图片
                    float speakerX = -speakerBitmap.getWidth() / 2f;
                    // Offsetting by half the bitmap size centers the bitmap on the speaker point.
                    float speakerY = -speakerBitmap.getHeight() / 2f;
                    canvas.drawBitmap(speakerBitmap, speakerX, speakerY, paint);
                    canvas.restore();
                } else {
                    // 如果图片加载失败，使用默认方式绘制蓝色实心圆圈
                    paint.setColor(Color.BLUE);
                    // Fallback is a 15 dp radius circle, used when the bitmap is missing.
                    canvas.drawCircle(pos.x, pos.y, dpToPx(15, getContext()), paint);
                }
                
                // 绘制扬声器标签（使用自定义颜色）
                paint.setColor(Color.parseColor("#7187F9"));
                // Color and size are set on every pass because the fallback branch changes the
                // shared paint's color.
                paint.setTextSize(dpToPx(12, getContext()));
                // 计算文本基线，确保文本在扬声器图标旁边
                Paint.FontMetrics fm = paint.getFontMetrics();
                float textHeight = fm.descent - fm.ascent;
                // Adding half the text height minus the descent shifts the baseline so the text's
                // vertical middle, not its baseline, lands on the offset point.
                float textY = pos.y + textOffsetY + (textHeight / 2 - fm.descent);
                canvas.drawText(speakerLabels[i], pos.x + textOffsetX, textY, paint);
            }
            
            // 绘制 LEP（使用图片或图表表示）
            if (lepPosition != null) {
                // LEP is drawn like the speakers, with the same bitmap, rotation rule and label
                // offset, but on the inner ring.
                int textOffsetDistance = dpToPx(23, getContext());
                
                // 计算文本偏移位置（根据角度计算偏移量）
                double rad = Math.toRadians(lepAngle - 90); // 调整90度
                float textOffsetX = (float)(textOffsetDistance * Math.cos(rad));
                float textOffsetY = (float)(textOffsetDistance * Math.sin(rad));
                
                // 绘制 LEP 图片（与扬声器使用相同的图片）
                if (speakerBitmap != null) {
                    canvas.save();
                    // 移动到 LEP 位置
                    canvas.translate(lepPosition.x, lepPosition.y);
                    // 旋转角度
                    canvas.rotate(lepAngle + 90);
                    
                    // 绘制 LEP 图片
                    float speakerX = -speakerBitmap.getWidth() / 2f;
                    float speakerY = -speakerBitmap.getHeight() / 2f;
                    canvas.drawBitmap(speakerBitmap, speakerX, speakerY, paint);
                    canvas.restore();
                } else {
                    // 如果图片加载失败，使用默认方式绘制蓝色实心圆圈
                    paint.setColor(Color.BLUE);
                    canvas.drawCircle(lepPosition.x, lepPosition.y, dpToPx(15, getContext()), paint);
                }
                
                // 绘制 LEP 标签（使用自定义颜色）
                paint.setColor(Color.parseColor("#7187F9"));
                paint.setTextSize(dpToPx(12, getContext()));
                // 计算文本基线，确保文本在圆圈旁边
                Paint.FontMetrics fm = paint.getFontMetrics();
                float textHeight = fm.descent - fm.ascent;
                float textY = lepPosition.y + textOffsetY + (textHeight / 2 - fm.descent);
                // The label is fixed text because LEP has no slot in speakerLabels.
                canvas.drawText("LEP", lepPosition.x + textOffsetX, textY, paint);
            }
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Leaving the event unconsumed while disabled means this view gets nothing further
            // from that gesture.
            if (!isEnabled) {
                return false; // 禁用状态下不处理触摸事件
            }
            
            // 请求父视图禁止拦截触摸事件
            getParent().requestDisallowInterceptTouchEvent(true);
            
            // Coordinates are view-local pixels, the same space as the stored points and the
            // center.
            float x = event.getX();
            float y = event.getY();
            
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 检查是否点击了某个扬声器
                    draggedSpeakerIndex = getSpeakerIndexAt(x, y);
                    // Claims the gesture only on a hit; returning false for an empty spot means no
                    // MOVE or UP events for that gesture reach this view.
                    return draggedSpeakerIndex != -1;
                    
                case MotionEvent.ACTION_MOVE:
                    if (draggedSpeakerIndex != -1) {
                        // Each move recomputes the angle from the finger's direction from the
                        // center, whatever its distance, so the item stays on its ring.
                        updateSpeakerAngle(draggedSpeakerIndex, x, y);
                        invalidate();
                        return true;
                    }
                    break;
                    
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The listener is called once per drag, on release or cancel, with the final
                    // angle; intermediate moves only update the canvas and the text boxes. Index 7
                    // is reported as channel 8, the others as index + 1.
                    if (draggedSpeakerIndex != -1 && positionChangeListener != null) {
                        // 触发位置变化回调
                        if (draggedSpeakerIndex == 7) {
                            // LEP
                            positionChangeListener.onSpeakerPositionChanged(8, lepAngle);
                        } else {
                            // 普通扬声器
                            positionChangeListener.onSpeakerPositionChanged(draggedSpeakerIndex + 1, 
                                speakerAngles.get(draggedSpeakerIndex));
                        }
                    }
                    // Reset so that moves in a gesture whose DOWN missed every item are ignored.
                    draggedSpeakerIndex = -1;
                    // 恢复父视图的触摸事件拦截
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            
            // Events not returned above fall through to FrameLayout's own handling.
            return super.onTouchEvent(event);
        }
        
        /**
         * 获取点击位置对应的扬声器索引
         */
        private int getSpeakerIndexAt(float x, float y) {
            // Hit area is a 30 dp circle around each point. Speakers are tested before LEP and in
            // index order, so where areas overlap the first match wins.
            float touchRadius = dpToPx(30, getContext()); // 触摸半径
            
            // 检查7个扬声器
            for (int i = 0; i < speakerPositions.length; i++) {
                PointF pos = speakerPositions[i];
                // Plain Euclidean distance from the touch to the point.
                float distance = (float)Math.sqrt(Math.pow(x - pos.x, 2) + Math.pow(y - pos.y, 2));
                if (distance <= touchRadius) {
                    return i;
                }
            }
            
            // 检查LEP
            float lepDistance = (float)Math.sqrt(Math.pow(x - lepPosition.x, 2) + Math.pow(y - lepPosition.y, 2));
            if (lepDistance <= touchRadius) {
                return 7;
            }
            
            return -1;
        }
        
        /**
         * 更新扬声器角度
         */
        private void updateSpeakerAngle(int index, float x, float y) {
            // 计算角度（以正北为0度，顺时针）
            // Math.atan2 返回的角度以正东为0度，屏幕坐标下顺时针增加
            double angle = Math.toDegrees(Math.atan2(y - centerY, x - centerX));
            // 转换为以正北为0度，顺时针
            angle = angle + 90;  // 校准角度
            // atan2 of the screen offset gives -180 to 180 degrees from east, running clockwise
            // because y points down; adding 90 moves zero to the top. Example: a touch straight
            // above gives -90, then 0; up-left gives -135, then -45, wrapped here to 315; straight
            // left gives 180, then 270.
            if (angle < 0) {
                angle += 360;
            }
            if (angle >= 360) {
                angle -= 360;
            }
            
            // Index 7 is the LEP slot returned by getSpeakerIndexAt. The int casts below drop the
            // fraction, so 44.9 degrees is stored as 44.
            if (index == 7) {
                // LEP
                lepAngle = (int)angle;
                lepRotationAngle = lepAngle;
                
                // 更新LEP位置（显示在内圈位置）
                double rad = Math.toRadians(angle - 90);
                // The point uses the unrounded angle while the stored value is truncated, so until
                // the next recompute the icon can sit less than a degree from its stored angle.
                float lepX = centerX + (float)(innerRadius * Math.cos(rad));
                float lepY = centerY + (float)(innerRadius * Math.sin(rad));
                lepPosition = new PointF(lepX, lepY);
                
                // 更新LEP角度文本框显示
                isUpdatingText = true;
                // The text box updates live during the drag, while the listener waits for release.
                lepAngleTextView.setText(String.valueOf(lepAngle));
                isUpdatingText = false;
            } else {
                // 普通扬声器
                speakerAngles.set(index, (int)angle);
                // Both lists are written so they stay equal at this index.
                speakerRotationAngles.set(index, (int)angle);
                
                // 更新扬声器位置
                double rad = Math.toRadians(angle - 90);
                float speakerX = centerX + (float)(outerRadius * Math.cos(rad));
                float speakerY = centerY + (float)(outerRadius * Math.sin(rad));
                speakerPositions[index] = new PointF(speakerX, speakerY);
                
                // 更新扬声器角度文本框显示
                isUpdatingText = true;
                speakerAngleTextViews[index].setText(String.valueOf(speakerAngles.get(index)));
                isUpdatingText = false;
            }
        }
        
        /**
         * 设置设备启用状态
         * @param enabled 是否启用
         */
        @Override
        public void setEnabled(boolean enabled) {
            // Only stores the flag read by onTouchEvent and then redraws; the outer module's
            // isEnabled is a separate field, kept in step by its own setEnabled.
            this.isEnabled = enabled;
            invalidate(); // 重新绘制
        }
        
        /**
         * Two overloads: int for whole-dp sizes and float for the fractional ring radii; both
         * truncate toward zero.
         */
        private int dpToPx(int dp, Context context) {
            return (int) (dp * context.getResources().getDisplayMetrics().density);
        }
        
        /**
         * Example: 63.75 dp at density 3 is 191.25 and becomes 191.
         */
        private int dpToPx(float dp, Context context) {
            return (int) (dp * context.getResources().getDisplayMetrics().density);
        }
    }
}
