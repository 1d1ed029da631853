/*
 * Text span that shades its characters with a horizontal gradient: the colors are spread evenly
 * from x 0 to width, and past either end the edge color continues.
 */
package com.cynevan.musicbox.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class WPLinearGradient extends CharacterStyle implements UpdateAppearance {
    private final int[] colors;
    private final float width;

    public WPLinearGradient(int[] color, float width) {
        this.colors = color;
        this.width = width;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setShader(new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.CLAMP));
    }
}
