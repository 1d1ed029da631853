/*
 * Restricts input by installing the view itself as an InputFilter. setInputRegex compiles the
 * pattern and adds this view to the filter chain once. filter rebuilds the text as it would look
 * after each edit and rejects the edit when the pattern does not match that whole text.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.cynevan.musicbox.R;

import java.util.regex.Pattern;

/**
 * EditText that only accepts input keeping the whole text matched by a regex. The regex comes
 * from setInputRegex or the inputRegex attribute. Deleting is always allowed.
 */
public class RegexEditText extends AppCompatEditText implements InputFilter {

    /**
     * Null means unrestricted, and filter then accepts every edit.
     */
    private Pattern mInputPattern;

    public RegexEditText(Context context) {
        this(context, null);
    }

    public RegexEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public RegexEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RegexEditText);
        if (a.hasValue(R.styleable.RegexEditText_inputRegex)) {
            setInputRegex(a.getString(R.styleable.RegexEditText_inputRegex));
        }
        a.recycle();
    }

    /**
     * 设置输入正则，null 或空串表示不限制
     */
    public void setInputRegex(String regex) {
        if (regex == null || regex.isEmpty()) {
            // The view stays in the filter chain if it was added earlier, but with no pattern it
            // passes every edit.
            mInputPattern = null;
            return;
        }
        mInputPattern = Pattern.compile(regex);

        // 追加到已有的过滤器之后，保留 XML 中的 maxLength 等限制
        InputFilter[] filters = getFilters();
        // Skips re-adding when this view is already a filter, so repeated calls swap only the
        // pattern.
        for (InputFilter filter : filters) {
            if (filter == this) {
                return;
            }
        }
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = this;
        setFilters(newFilters);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // 删除操作不做限制
        if (mInputPattern == null || start == end) {
            return null;
        }
        // Example with regex \d{0,3}: dest "12" plus typed "3" gives "123" and is accepted, while
        // "1234" is rejected. Every intermediate state must match, so a pattern that needs digits
        // after a dot blocks typing "1.". A rejected paste is dropped whole.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // 不匹配时丢弃本次输入
        return mInputPattern.matcher(result).matches() ? null : "";
    }
}
