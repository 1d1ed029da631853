/*
 * Builds a consent dialog from strings passed to the constructor, which onCreate writes into the
 * layout. The agree and disagree buttons, and two clickable phrases inside a formatted sentence,
 * each forward to one method of the listener. A null listener is ignored. setupLink locates each
 * phrase by text search and attaches a LinkSpan subclass whose onClick picks the listener method.
 */
package com.cynevan.musicbox.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cynevan.musicbox.R;

/**
 * Confirmation dialog with a title, a message, agree and disagree buttons and a line linking the
 * user agreement and the privacy policy. Every tap only calls the listener; the caller decides
 * when to dismiss.
 */
public class ProtocolDialog extends Dialog {

    public interface ProtocolDialogListener {
        void onAgree();

        void onDisagree();

        void onUserAgreementClick();

        void onPrivacyPolicyClick();
    }

    /**
     * Held until onCreate, since the views do not exist before setContentView.
     */
    private final String title;
    private final String content;
    private final String agreeText;
    private final String disagreeText;
    private final ProtocolDialogListener listener;

    public ProtocolDialog(Context context, String title, String content, String agreeText,
                          String disagreeText, ProtocolDialogListener listener) {
        super(context);
        this.title = title;
        this.content = content;
        this.agreeText = agreeText;
        this.disagreeText = disagreeText;
        // Null is accepted, and every click handler checks for it.
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.protocol_dialog);
        // 对话框宽度为屏幕宽度的80%
        android.view.Window window = getWindow();
        if (window != null) {
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
            lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            // A transparent window background removes the default dialog frame, so the layout's
            // own background is what shows.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        ((TextView) findViewById(R.id.protocol_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.protocol_dialog_content)).setText(content);
        TextView agreeView = findViewById(R.id.protocol_dialog_agree);
        TextView disagreeView = findViewById(R.id.protocol_dialog_disagree);
        agreeView.setText(agreeText);
        disagreeView.setText(disagreeText);
        // The dialog does not dismiss itself here. The listener must call dismiss if the dialog
        // should close.
        agreeView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAgree();
            }
        });
        disagreeView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDisagree();
            }
        });
        setupLink(findViewById(R.id.protocol_dialog_link));
    }

    /**
     * 协议链接："用户协议"与"隐私政策"两段可点击
     */
    private void setupLink(TextView linkView) {
        String userAgreement = getContext().getString(R.string.user_agreement);
        String privacyPolicy = getContext().getString(R.string.privacy_policy);
        // The user agreement is the first format argument and the privacy policy the second. A
        // translation may place them in either order, because the spans below find their positions
        // by search.
        String linkText = String.format(getContext().getString(R.string.agreement_text), userAgreement, privacyPolicy);
        SpannableString spannable = new SpannableString(linkText);
        int blueColor = Color.parseColor("#5A8DDF");

        // indexOf finds only the first occurrence. If the phrase is absent from the formatted
        // sentence, no span is added and that phrase is not clickable.
        int userStart = linkText.indexOf(userAgreement);
        if (userStart >= 0) {
            // The anonymous subclass supplies the click target, and LinkSpan supplies the colour
            // and underline handling.
            spannable.setSpan(new LinkSpan(blueColor) {
                @Override
                public void onClick(@NonNull View widget) {
                    if (listener != null) {
                        listener.onUserAgreementClick();
                    }
                }
            }, userStart, userStart + userAgreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int privacyStart = linkText.indexOf(privacyPolicy);
        if (privacyStart >= 0) {
            spannable.setSpan(new LinkSpan(blueColor) {
                @Override
                public void onClick(@NonNull View widget) {
                    if (listener != null) {
                        listener.onPrivacyPolicyClick();
                    }
                }
            }, privacyStart, privacyStart + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        linkView.setText(spannable);
        // 没有 LinkMovementMethod 时 ClickableSpan 收不到点击
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 蓝色、无下划线的链接文字
     */
    private abstract static class LinkSpan extends ClickableSpan {
        /**
         * A packed ARGB colour int, as returned by Color.parseColor.
         */
        private final int color;

        LinkSpan(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }
}
