/*
 * Dialog that shows a login QR code and reflects the auth states reported by the QRCodeAuthManager
 * singleton. show() attaches this dialog as the manager's listener and starts auth. dismiss()
 * detaches it and stops auth, so auth runs only while the dialog is open. Each state callback sets
 * the spinner, the status text and the refresh link. READY renders the code's sceneId into a
 * 600-pixel bitmap with ZXing, and SUCCESS closes the dialog after 500 ms.
 */
package com.cynevan.musicbox.ui.mine;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.socket.QRCodeAuthManager;
import com.cynevan.musicbox.manager.socket.QRCodeAuthModels;

/**
 * QR code authentication scanner dialog.
 * Shows QR code image, status indicators, and auto-dismisses on success.
 */
public class QRCodeAuthDialog extends Dialog implements QRCodeAuthManager.OnAuthStateChangedListener {

    /**
     * Auth state lives in the manager returned by getInstance. The dialog only attaches to it and
     * detaches from it.
     */
    private final QRCodeAuthManager authManager = QRCodeAuthManager.getInstance();

    private ImageView ivQRCode;
    private ProgressBar pbLoading;
    private TextView tvStatus;
    private TextView tvRefresh;
    /**
     * The pending auto-close task after SUCCESS. It is kept so dismiss can cancel it if the dialog
     * closes first.
     */
    private Runnable dismissRunnable;

    public QRCodeAuthDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_qrcode_auth);

        Window window = getWindow();
        if (window != null) {
            // Set frame color transparent, but keep window size (MATCH_PARENT)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            
            // Ensure window size matches parent to keep layout centered
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.dimAmount = 0.6f; // Background dim amount
            window.setAttributes(params);
            
            // Enable background dimming
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Tapping outside also ends in dismiss(), so auth is stopped there too.
        setCanceledOnTouchOutside(true);

        ivQRCode = findViewById(R.id.iv_qrcode);
        ivQRCode.setClipToOutline(true);
        ivQRCode.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // 8 dp converted to pixels for the current screen density, for example 24 px at
                // density 3.
                float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, view.getResources().getDisplayMetrics());
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });

        pbLoading = findViewById(R.id.pb_qrcode_loading);
        tvStatus = findViewById(R.id.tv_qrcode_status);
        tvRefresh = findViewById(R.id.tv_qrcode_refresh);

        findViewById(R.id.iv_qrcode_close).setOnClickListener(v -> dismiss());

        // Refresh only asks the manager for a new code. The new image arrives later through
        // onAuthStateChanged.
        tvRefresh.setOnClickListener(v -> authManager.refreshQRCode(getContext()));
    }

    @Override
    public void show() {
        // The dialog is shown before it is attached, so isShowing() is already true when startAuth
        // reports its first state. Otherwise the check in onAuthStateChanged would drop that
        // state.
        super.show();
        authManager.setOnAuthStateChangedListener(this);
        authManager.startAuth(getContext());
    }

    @Override
    public void dismiss() {
        // The task was posted on tvStatus, so it is removed from there. The null check covers a
        // dismiss before onCreate assigned the view.
        if (dismissRunnable != null && tvStatus != null) {
            tvStatus.removeCallbacks(dismissRunnable);
            dismissRunnable = null;
        }
        // The listener is cleared before stopAuth, so any state reported while stopping never
        // reaches this dialog.
        authManager.setOnAuthStateChangedListener(null);
        authManager.stopAuth();
        try {
            // An IllegalArgumentException from the window manager, such as for a window that is no
            // longer attached, is ignored. The cleanup above has already run by then.
            super.dismiss();
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onAuthStateChanged(QRCodeAuthManager.AuthState state,
                                   QRCodeAuthModels.QRCodeInfo qrCode,
                                   QRCodeAuthModels.QRCodeLoginInfo loginInfo,
                                   String errorMsg) {
        // States that arrive before show or after dismissal are ignored, because the views may not
        // be ready or may no longer be shown.
        if (!isShowing()) return;

        switch (state) {
            case IDLE:
                setLoading(false);
                tvStatus.setText(R.string.qrcode_cancelled);
                setRefreshVisible(false);
                break;

            case CONNECTING: {
                setLoading(true);
                setRefreshVisible(false);
                // An existing image means this is a refresh, so the old code stays visible at 30%
                // opacity. On the first connect the empty image is made fully transparent.
                if (ivQRCode.getDrawable() != null) {
                    ivQRCode.setAlpha(0.3f);
                    tvStatus.setText(R.string.qrcode_refreshing);
                } else {
                    ivQRCode.setAlpha(0f);
                    tvStatus.setText(R.string.qrcode_connecting);
                }
                break;
            }

            case READY: {
                setLoading(false);
                // With a null qrCode the current image is kept, and only the scan hint is shown.
                if (qrCode != null) {
                    Bitmap bitmap = generateQRCode(qrCode.sceneId, 600);
                    if (bitmap != null) {
                        ivQRCode.setAlpha(1f);
                        ivQRCode.setImageBitmap(bitmap);
                    } else {
                        tvStatus.setText(R.string.qrcode_load_failed);
                        setRefreshVisible(true);
                        // This break skips the scan hint, so the failure text and the refresh link
                        // stay visible.
                        break;
                    }
                }
                tvStatus.setText(R.string.qrcode_scan_hint);
                setRefreshVisible(false);
                break;
            }

            case SCANNED:
                setLoading(false);
                tvStatus.setText(R.string.qrcode_scanned);
                setRefreshVisible(false);
                break;

            case CANCELLED:
                setLoading(false);
                tvStatus.setText(R.string.qrcode_cancelled);
                setRefreshVisible(true);
                break;

            case EXPIRED:
                setLoading(false);
                tvStatus.setText(R.string.qrcode_expired);
                setRefreshVisible(true);
                break;

            case SUCCESS:
                setLoading(false);
                tvStatus.setText(R.string.qrcode_login_success);
                setRefreshVisible(false);
                // Auto dismiss after short delay
                dismissRunnable = () -> {
                    // The check avoids a second dismiss when the dialog is already closed by the
                    // time the task runs.
                    if (isShowing()) {
                        dismiss();
                    }
                };
                // Posting through the view runs the task on the UI thread after 500 ms.
                tvStatus.postDelayed(dismissRunnable, 500);
                break;

            case FAILED:
                setLoading(false);
                // A null errorMsg leaves the text ending in ": ".
                tvStatus.setText(getContext().getString(R.string.qrcode_load_failed) + ": " + (errorMsg != null ? errorMsg : ""));
                setRefreshVisible(true);
                break;
        }
    }

    private void setLoading(boolean loading) {
        pbLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void setRefreshVisible(boolean visible) {
        tvRefresh.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Generate QR code bitmap from text content using ZXing.
     */
    private Bitmap generateQRCode(String content, int size) {
        // A null or empty sceneId gives null, and READY then shows the load-failed text with the
        // refresh link.
        if (content == null || content.isEmpty()) return null;
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size);
            // The width and height are read back from the matrix instead of being assumed to equal
            // the requested size.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row, so with width 600 the module at x=5, y=2 goes
                    // to index 1205. Dark modules are opaque black and all others opaque white.
                    pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals the width, so each row of the array maps to one bitmap row.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            // An encoding failure takes the same null path as empty content.
            return null;
        }
    }
}
