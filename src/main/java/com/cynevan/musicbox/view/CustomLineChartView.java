/*
 * Draws a frequency response chart with a log-scale frequency axis from 20 Hz to 20 kHz, a
 * vertical value axis with dashed reference lines, and one curve set through
 * updateWithCombinedCurve. onDraw runs drawAxes, drawGridLines and drawCombinedCurve in that
 * order. All three share one plot box, inset marginLeft pixels from each side and 50 pixels from
 * top and bottom. By default the value axis is a fixed -16 to +6 dB scale. Once setAdcModeConfig
 * is called, it switches for the rest of the view's life to a caller-given range with seven equal
 * steps and up to three marker lines. The setters only store values and call invalidate, so each
 * frame reflects the latest data.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.util.equtils.AkimaSplineInterpolator;

public class CustomLineChartView extends View {

    private Paint axisPaint;
    private Paint textPaint;
    private Paint combinedCurvePaint;
    private Paint verticalLinePaint; // 垂直网格线
    private Paint horizontalLinePaint; // 水平网格线
    private Paint zeroLinePaint;
    private Paint oneLinePaint;
    private Paint yellowLinePaint; // 黄线
    private Paint greenLinePaint; // 绿线

    /**
     * Horizontal inset in pixels applied on both the left and right, so the plot width is
     * getWidth() - 2 * marginLeft.
     */
    private float marginLeft;

    // 数据存储
    private float[] combinedFrequencies;
    /**
     * Paired with combinedFrequencies by index; both stay null until updateWithCombinedCurve, and
     * the curve is skipped while either is null.
     */
    private float[] combinedAmplitudes;

    // Y轴范围配置（根据模式动态调整）
    private float yAxisMin = -16f;
    private float yAxisMax = 6f;
    private float redLineValue = 4f; // 红线值（ADC模式下动态设置）
    private float yellowLineValue = 0f; // 黄线值（ADC模式下可设置，0表示不显示）
    private float greenLineValue = 0f; // 绿线值（ADC模式下可设置，0表示不显示）
    private float baseLineValue = 0f; // 0dB基线值（ADC模式下为基线电压值）
    private boolean isAdcMode = false; // 是否为ADC模式

    public CustomLineChartView(Context context) {
        super(context);
        init(null);
    }

    public CustomLineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomLineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // 初始化颜色
        int axisColor = Color.BLACK;
        int textColor = Color.BLACK;
        int curveColor = Color.parseColor("#B21DB3"); // 曲线颜色：默认
        int gridLineColor = Color.GRAY; // 灰线：默认
        int zeroLineColor = Color.parseColor("#FFFFA500"); // 0dB线：默认，橙色
        int oneLineColor = Color.parseColor("#FFFF0000"); // 红色
        // Any attribute not set in XML keeps the default chosen above; the TypedArray is recycled
        // once all values are read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomLineChartView);
        axisColor = a.getColor(R.styleable.CustomLineChartView_axisColor, axisColor);
        textColor = a.getColor(R.styleable.CustomLineChartView_textColor, textColor);
        // zeroLineColor, curveColor and oneLineColor are all read from the same styleable
        // attribute, so one XML value sets all three paints.
        curveColor = a.getColor(R.styleable.CustomLineChartView_zeroLineColor, curveColor);
        gridLineColor = a.getColor(R.styleable.CustomLineChartView_gridLineColor, gridLineColor);
        zeroLineColor = a.getColor(R.styleable.CustomLineChartView_zeroLineColor, zeroLineColor);
        oneLineColor = a.getColor(R.styleable.CustomLineChartView_zeroLineColor, oneLineColor);
        a.recycle();

        // 坐标轴画笔
        axisPaint = new Paint();
        axisPaint.setColor(axisColor);
        axisPaint.setStrokeWidth(2f);

        // 文本画笔
        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(24f);
        textPaint.setFakeBoldText(true);

        // 合并曲线画笔
        combinedCurvePaint = new Paint();
        combinedCurvePaint.setColor(curveColor);
        combinedCurvePaint.setStrokeWidth(3f);
        combinedCurvePaint.setStyle(Paint.Style.STROKE);

        // 垂直网格线画笔
        verticalLinePaint = new Paint();
        verticalLinePaint.setColor(axisColor);
        verticalLinePaint.setStrokeWidth(0.5f);
        // Alpha 55 of 255 keeps the vertical grid faint next to the axes, which use the same
        // colour at full opacity.
        verticalLinePaint.setAlpha(55);
        verticalLinePaint.setStyle(Paint.Style.STROKE);

        // 水平网格线画笔
        horizontalLinePaint = new Paint();
        horizontalLinePaint.setColor(gridLineColor);
        horizontalLinePaint.setStrokeWidth(1f);
        horizontalLinePaint.setStyle(Paint.Style.STROKE);
        // Dash pattern of 10 px drawn, 10 px gap, shared by all dashed reference lines.
        horizontalLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        // 0dB线画笔
        zeroLinePaint = new Paint();
        zeroLinePaint.setColor(zeroLineColor);
        zeroLinePaint.setStrokeWidth(2f);
        zeroLinePaint.setStyle(Paint.Style.STROKE);
        zeroLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        oneLinePaint = new Paint();
        oneLinePaint.setColor(oneLineColor);
        oneLinePaint.setStrokeWidth(3f);
        oneLinePaint.setStyle(Paint.Style.STROKE);
        oneLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        // 黄线画笔
        yellowLinePaint = new Paint();
        yellowLinePaint.setColor(Color.parseColor("#FFFFFF00")); // 黄色
        yellowLinePaint.setStrokeWidth(2f);
        yellowLinePaint.setStyle(Paint.Style.STROKE);
        yellowLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        // 绿线画笔（用于标记绿线界限值）
        greenLinePaint = new Paint();
        greenLinePaint.setColor(Color.parseColor("#FF00FF00")); // 绿色
        greenLinePaint.setStrokeWidth(2f);
        greenLinePaint.setStyle(Paint.Style.STROKE);
        greenLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        marginLeft = 70;
    }

    /**
     * 设置ADC模式配置
     * @param yMin Y轴最小值
     * @param yMax Y轴最大值
     * @param red 红线值
     * @param yellow 黄线值
     * @param green 绿线值
     * @param baseline 0dB基线值（在ADC模式下为基线电压）
     */
    public void setAdcModeConfig(float yMin, float yMax,
                                  float red, float yellow, float green, float baseline) {
        // Changes the scale used by all three drawing steps on the next onDraw; every ADC position
        // divides by yMax - yMin, so equal values give no usable scale.
        isAdcMode = true;
        yAxisMin = yMin;
        yAxisMax = yMax;
        redLineValue = red;
        yellowLineValue = yellow;
        greenLineValue = green;
        baseLineValue = baseline;  // 保存基线值
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawAxes(canvas);
        drawGridLines(canvas);
        drawCombinedCurve(canvas);
    }

    // 绘制坐标轴（左边距70）
    private void drawAxes(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float left = marginLeft;
        // The plot spans y = 50 to h - 50, so every vertical mapping in this class uses h - 100
        // pixels.
        float bottom = h - 50;

        // X轴（对数刻度）
        canvas.drawLine(left, bottom, w - left, bottom, axisPaint);

        // Y轴
        canvas.drawLine(left, 50, left, bottom, axisPaint);

        // X轴刻度（网格线从左侧原点开始）
        String[] xiaoliKedu = {"20", "50", "100", "200", "500", "1k", "2k", "5k", "10k", "20k"};
        float[] xiaoliFreqs = {20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000};
        for (int i = 0; i < xiaoliFreqs.length; i++) {
            float freq = xiaoliFreqs[i];
            // 20 Hz maps to the left edge and 20 kHz (1000 times 20) to the right edge. With w =
            // 1000 and left = 70, 200 Hz lands one third of the way along the 860 px width, at
            // about x = 357.
            float x = left + (float) (Math.log10(freq / 20) / Math.log10(1000)) * (w - 2 * left); // 从left开始计算
            canvas.drawLine(x, bottom, x, bottom + 10, axisPaint);
            // The 10 px shift left roughly centres each label under its tick, and 30 px below the
            // axis leaves room for the 10 px tick.
            canvas.drawText(xiaoliKedu[i], x - 10, bottom + 30, textPaint);
        }

        // Y轴刻度（根据模式动态计算，网格线起点在左侧）
        float yRange = yAxisMax - yAxisMin;  // Y轴范围

        if (isAdcMode) {
            // ADC模式：Y轴显示8个刻度
            int yTickCount = 7;  // 8个刻度 = 7个区间
            // Example: a range of 0 to 3500 gives a step of 500 and labels 0, +500 and so on up to
            // +3500.
            float yStep = yRange / yTickCount;

            for (int i = 0; i <= yTickCount; i++) {
                float yValue = yAxisMin + i * yStep;
                float yPos = (yValue - yAxisMin) * (h - 100) / yRange;  // Y轴刻度位置
                canvas.drawLine(left - 10, bottom - yPos, left, bottom - yPos, axisPaint);

                // Y轴刻度标签（显示ADC数值，正数带+号）
                String yLabel;
                if (yValue > 0) {
                    // The (int) cast truncates toward zero, so with a range of -16 to 6 the second
                    // label reads -12 for a value of about -12.86.
                    yLabel = "+" + (int)yValue;
                } else {
                    yLabel = String.valueOf((int)yValue);
                }
                float labelWidth = textPaint.measureText(yLabel);
                // Right-aligns each label 15 px left of the axis; the +5 lowers the baseline so
                // the text sits roughly centred on its tick.
                canvas.drawText(yLabel, left - 15 - labelWidth, bottom - yPos + 5, textPaint);
            }

            // 画ADC模式的红线（使用horizontalLinePaint，不绘制Y轴刻度文字）
            float redYPos = (redLineValue - yAxisMin) * (h - 100) / yRange;
            Path redLinePath = new Path();
            redLinePath.moveTo(left, bottom - redYPos);
            redLinePath.lineTo(w - left, bottom - redYPos);
            canvas.drawPath(redLinePath, horizontalLinePaint);

            // 画黄线（如果值不为0，使用horizontalLinePaint，不绘制Y轴刻度文字）
            if (yellowLineValue != 0f) {
                float yellowYPos = (yellowLineValue - yAxisMin) * (h - 100) / yRange;
                Path yellowLinePath = new Path();
                yellowLinePath.moveTo(left, bottom - yellowYPos);
                yellowLinePath.lineTo(w - left, bottom - yellowYPos);
                canvas.drawPath(yellowLinePath, horizontalLinePaint);
            }

            // 画绿线（如果值不为0，使用greenLinePaint标记，不绘制Y轴刻度文字）
            if (greenLineValue != 0f) {
                float greenYPos = (greenLineValue - yAxisMin) * (h - 100) / yRange;
                Path greenLinePath = new Path();
                greenLinePath.moveTo(left, bottom - greenYPos);
                greenLinePath.lineTo(w - left, bottom - greenYPos);
                canvas.drawPath(greenLinePath, greenLinePaint);
            }
        } else {
            // 普通模式：Y轴显示12个刻度（-16dB到+6dB，每2dB一个）
            for (int i = -16; i <= 6; i+=2) {
                // Each 2 dB step is (h - 100) / 22 * 2 pixels; with h = 540 that is 40 px, so 0 dB
                // sits 320 px above the bottom axis, at y = 170.
                float yPos = (i + 16) * (h - 100) / 22f;  // Y轴刻度位置
                canvas.drawLine(left - 10, bottom - yPos, left, bottom - yPos, axisPaint);

                // Y轴刻度标签
                String yLabel;
                if (i > 0) {
                    yLabel = "+" + i;  // 正数带+号
                } else {
                    yLabel = String.valueOf(i);  // 0和负数不带+号
                }
                float labelWidth = textPaint.measureText(yLabel);
                canvas.drawText(yLabel, left - 15 - labelWidth, bottom - yPos + 5, textPaint);

                // 绘制刻度线
                if (i == 0) {
                    // 0dB用zeroLinePaint
                    Path zeroLinePath = new Path();
                    zeroLinePath.moveTo(left, bottom - yPos);
                    zeroLinePath.lineTo(w - left, bottom - yPos);
                    canvas.drawPath(zeroLinePath, zeroLinePaint);
                } else if (i == 4) {
                    // 4dB用oneLinePaint
                    Path oneLinePath = new Path();
                    oneLinePath.moveTo(left, bottom - yPos);
                    oneLinePath.lineTo(w - left, bottom - yPos);
                    canvas.drawPath(oneLinePath, oneLinePaint);
                }
            }
        }
    }

    // 绘制网格线
    private void drawGridLines(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();

        // 垂直网格线
        float[] xiaoliFreqs = {20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000};
        for (float freq : xiaoliFreqs) {
            float x = marginLeft + (float) (Math.log10(freq / 20) / Math.log10(1000)) * (w - 2 * marginLeft);
            canvas.drawLine(x, 50, x, h - 50, verticalLinePaint);
        }

        // 水平网格线（根据模式动态计算，从底部50px对齐）
        float yRange = yAxisMax - yAxisMin;

        if (isAdcMode) {
            int yTickCount = 7;  // 8个刻度 = 7个区间
            float yStep = yRange / yTickCount;

            for (int i = 0; i <= yTickCount; i++) {
                float yValue = yAxisMin + i * yStep;
                float bottomOffset = 50;  // 距离底部50px
                float totalHeight = h - 100;  // 可用总高度（50到h-50）
                // Same position as in drawAxes, written another way: h - (50 + offset) equals
                // bottom - offset.
                float yPos = bottomOffset + (yValue - yAxisMin) * totalHeight / yRange;
                Path linePath = new Path();
                linePath.moveTo(marginLeft, h - yPos);
                linePath.lineTo(w - marginLeft, h - yPos);

                // 检查是否是红色线、黄色线或绿色线的值，如果是则跳过普通水平网格线的绘制
                boolean isRedLine = Math.abs(yValue - redLineValue) <= 0.1f;
                boolean isYellowLine = Math.abs(yValue - yellowLineValue) <= 0.1f;
                boolean isGreenLine = Math.abs(yValue - greenLineValue) <= 0.1f;

                if (!isRedLine && !isYellowLine && !isGreenLine) {
                    canvas.drawPath(linePath, horizontalLinePaint);
                }
            }
        } else {
            for (int i = -16; i <= 6; i+=2) {
                // With h = 540, i = 0 gives yPos = 370 and a line at y = 170, matching the 0 dB
                // tick from drawAxes.
                float yPos = 50 + (i + 16) * (h - 100) / 22f;  // 从50到h-50
                Path linePath = new Path();
                linePath.moveTo(marginLeft, h - yPos);
                linePath.lineTo(w - marginLeft, h - yPos);

                // 绘制网格线（4dB线已在坐标轴中绘制）
                if (i == 0) {
                    // 0dB用zeroLinePaint
                    canvas.drawPath(linePath, zeroLinePaint);
                } else if (i != 4) {
                    canvas.drawPath(linePath, horizontalLinePaint);
                }
            }
        }
    }

    // 绘制合并曲线（带Akima样条平滑与边界裁剪）
    private void drawCombinedCurve(Canvas canvas) {
        if (combinedFrequencies == null || combinedAmplitudes == null) return;

        float w = getWidth();
        float h = getHeight();

        int n = combinedFrequencies.length;
        float[] xs = new float[n];
        float[] ys = new float[combinedAmplitudes.length];

        float yRange = yAxisMax - yAxisMin;

        // 计算原始点
        for (int i = 0; i < combinedFrequencies.length; i++) {
            float freq = combinedFrequencies[i];

            // X坐标
            xs[i] = marginLeft + (float) (Math.log10(freq / 20) / Math.log10(1000)) * (w - 2 * marginLeft);

            // Y坐标
            if (isAdcMode) {
                // ADC模式：根据动态Y轴范围计算（从底部50px对齐）
                float bottomOffset = 50;  // 距离底部50px
                float totalHeight = h - 100;  // 可用总高度
                // Same mapping as the axes: a value at yAxisMin lands on the bottom axis and one
                // at yAxisMax on the top edge of the plot.
                ys[i] = h - bottomOffset - (combinedAmplitudes[i] - yAxisMin) * totalHeight / yRange;
            } else {
                // 普通模式：固定范围-16到+6（从底部50px对齐）
                ys[i] = h - 50 - (combinedAmplitudes[i] + 16) * (h - 100) / 22f;
            }
        }

        // 裁剪到图表区域
        float clipLeft = marginLeft;
        float clipTop = 50f;
        float clipRight = w - marginLeft;
        float clipBottom = h - 50f;

        // save and restore bracket the clip so it limits only this curve, not later drawing.
        canvas.save();
        canvas.clipRect(
                clipLeft,
                clipTop,
                clipRight,
                clipBottom
        );

        // 使用Akima样条插值平滑
        float[] smoothedYs = AkimaSplineInterpolator.interpolate(xs,ys,xs);
        Path path = new Path();
        path.moveTo(xs[0], smoothedYs[0]);

        for (int i = 1; i < n; i++) {
            path.lineTo(xs[i], smoothedYs[i]);
        }

        canvas.drawPath(path, combinedCurvePaint);

        canvas.restore();
    }

    // 更新合并曲线数据
    public void updateWithCombinedCurve(float[] combinedFreqs, float[] combinedAmps) {
        this.combinedFrequencies = combinedFreqs;
        this.combinedAmplitudes = combinedAmps;
        invalidate();
    }
}
