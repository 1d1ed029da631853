/*
 * Wraps a one-line text field and a button, inflated from a layout, into a reusable search row.
 * Each of the three constructors funnels into init, which inflates the layout as children of this
 * LinearLayout, looks up both views and wires the button click. The other methods only read or
 * change those two views. A click hands the field's current text to whichever
 * OnSearchClickListener was set last.
 */
package com.cynevan.musicbox.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.hjq.shape.view.ShapeButton;
import com.cynevan.musicbox.R;

public class CustomEQSearchBar extends LinearLayout {
    private EditText searchInput;
    private ShapeButton searchButton;
    private OnSearchClickListener onSearchClickListener;

    // 构造函数
    public CustomEQSearchBar(Context context) {
        super(context);
        init(context);
    }

    public CustomEQSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomEQSearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The two views can be looked up only after this call, because they exist as children only
        // once the layout has been attached to this container.
        inflate(context, R.layout.custom_eq_searchbar, this);

        searchInput = findViewById(R.id.eq_search_input);
        searchButton = findViewById(R.id.eq_search_button);
        searchButton.setVisibility(VISIBLE);
        searchButton.setBackgroundResource(R.drawable.rounded_back_purple_24dp);


        searchInput.setSingleLine(true);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set the click does nothing; the text is passed as typed, so an
                // empty field yields an empty string and surrounding spaces are kept.
                if (onSearchClickListener != null) {
                    String query = searchInput.getText().toString();
                    onSearchClickListener.onSearchClick(query);
                }
            }
        });
    }

    public EditText getSearchInput() {
        return searchInput;
    }

    public Button getSearchButton() {
        return searchButton;
    }

    public void setOnSearchClickListener(OnSearchClickListener listener) {
        this.onSearchClickListener = listener;
    }

    public void setSearchHint(String hint) {
        searchInput.setHint(hint);
    }

    public void clearSearchInput() {
        searchInput.setText("");
    }

    public interface OnSearchClickListener {
        /**
         * 当搜索按钮被点击时触发
         * @param query 搜索框中的输入内容
         */
        void onSearchClick(String query);
    }
}
