/*
 * Shows a two-button message dialog built from the dialog_general layout, with the title, message,
 * button labels and click handlers all fixed at construction. onCreate drops the window title and
 * makes the window background transparent and full-width. It then binds the texts and wraps each
 * handler in a debug log line.
 */
package com.cynevan.musicbox.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.hjq.shape.view.ShapeButton;
import com.tencent.mm.opensdk.utils.Log;
import com.cynevan.musicbox.R;

public class GeneralDialog extends Dialog {
    private final String title;
    private final String message;
    private final String positiveButtonText;
    private final String negativeButtonText;
    private final View.OnClickListener positiveClickListener;
    private final View.OnClickListener negativeClickListener;
    private final Context context;

    /**
     * Either listener may be null, and that button then only logs the click.
     */
    public GeneralDialog(Context context, String title, String message, String positiveButtonText, String negativeButtonText,
                         View.OnClickListener positiveClickListener, View.OnClickListener negativeClickListener) {
        super(context);
        this.context = context;
        this.title = title;
        this.message = message;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
        this.positiveClickListener = positiveClickListener;
        this.negativeClickListener = negativeClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_general);
        
        Window window = getWindow();
        if (window != null) {
            // Transparent so that only the layout's own background shows, without the default
            // dialog frame around it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        TextView dialogTitle = findViewById(R.id.general_dialog_title);
        TextView dialogMessage = findViewById(R.id.general_dialog_message);
        ShapeButton positiveBtn = findViewById(R.id.general_dialog_first_btn);
        ShapeButton negativeBtn = findViewById(R.id.general_dialog_secound_btn);

        dialogTitle.setText(title);
        dialogMessage.setText(message);
        positiveBtn.setText(positiveButtonText);
        negativeBtn.setText(negativeButtonText);

        // The button does not dismiss the dialog itself; a listener that wants the dialog closed
        // must call dismiss.
        positiveBtn.setOnClickListener(v -> {
            Log.d("GeneralDialog", "Positive button clicked");
            if (positiveClickListener != null) {
                positiveClickListener.onClick(v);
            }
        });
        negativeBtn.setOnClickListener(v -> {
            Log.d("GeneralDialog", "Negative button clicked");
            if (negativeClickListener != null) {
                negativeClickListener.onClick(v);
            }
        });
    }
}
