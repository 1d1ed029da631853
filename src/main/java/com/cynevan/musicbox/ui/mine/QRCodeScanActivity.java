/*
 * Scans a QR code from the camera preview or from a picked gallery image and pulls a scene id out
 * of it. The id then goes through QRCodeAuthManager in three steps: scanConfirm, a confirm dialog,
 * then authorize or cancelAuth. Camera use is gated by a notice dialog shown before the system
 * permission request. onResume checks permission again, and onPause stops the camera, the torch
 * and the scan-line animation. hasConfirmed is the shared latch: once a code is taken it drops
 * further results and keeps startScanning from resuming the camera until a failure clears it.
 */
package com.cynevan.musicbox.ui.mine;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.manager.socket.QRCodeAuthManager;
import com.cynevan.musicbox.view.GeneralDialog;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 扫码界面
 * <p>
 * 二维码内容格式可为 JSON {"sceneId":"xxx"} 或 URL 查询参数 ?sceneId=xxx
 */
public class QRCodeScanActivity extends BaseActivity {

    private DecoratedBarcodeView barcodeView;
    private FrameLayout scanFrame;
    private TextView tvFlash;
    private ObjectAnimator scanLineAnimator;
    /**
     * One Runnable instance is kept so that the object posted in startScanLineAnimation is the
     * same one removeCallbacks finds in stopScanLineAnimation; a new method reference per call
     * would not match.
     */
    private final Runnable scanLineStarter = this::startScanLineAnimation;
    /**
     * True while the camera permission notice, the system request or the denied dialog is open,
     * so that a resume caused by the system dialog does not show the notice again.
     */
    private boolean isAskingPermission = false;
    /**
     * Mirrors the torch state. toggleFlash flips it before applying it, and stopScanning reads it
     * to switch the torch off.
     */
    private boolean isFlashOn = false;
    /**
     * Set when a result is accepted and cleared only when scanConfirm or authorize fails. While it
     * is true, results are ignored and startScanning does nothing.
     */
    private boolean hasConfirmed = false;
    /**
     * Kept in a field so that the button lambdas built in the same constructor call can dismiss
     * it.
     */
    private GeneralDialog confirmDialog;

    public static void start(Context context) {
        context.startActivity(new Intent(context, QRCodeScanActivity.class));
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_qrcode_scan;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView() {
        titleBar.setTitle(getString(R.string.scan_title));
        titleBar.setRightIcon(null);

        barcodeView = findViewById(R.id.barcode_view);
        scanFrame = findViewById(R.id.fl_scan_frame);
        TextView tvAlbum = findViewById(R.id.tv_scan_album);
        tvFlash = findViewById(R.id.tv_scan_flash);

        // 仅保留居中扫描框，隐藏 ZXing 默认取景框 & 底部状态文字
        barcodeView.setStatusText("");
        barcodeView.getViewFinder().setVisibility(View.GONE);

        // 只解码 QR_CODE，避免无关格式消耗资源
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(
                Collections.singletonList(BarcodeFormat.QR_CODE)));

        // Continuous decoding reports every decoded frame, so the same code keeps arriving; the
        // hasConfirmed check in handleQRCodeResult is what makes only the first one count.
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                if (result.getText() != null) {
                    handleQRCodeResult(result.getText());
                }
            }
        });

        // 从相册选择二维码图片
        tvAlbum.setOnClickListener(v -> albumLauncher.launch("image/*"));

        // 手电筒
        tvFlash.setOnClickListener(v -> toggleFlash());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permission is checked again on every resume, because it may have been granted in
        // Settings in the meantime. While a permission prompt is open, the notice is not shown again.
        if (!isAskingPermission || XXPermissions.isGranted(this, "android.permission.CAMERA")) {
            checkCameraPermissionAndStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera and switches the torch off whenever the screen leaves the
        // foreground; onResume restarts it.
        stopScanning();
    }

    /**
     * Starts the camera if permission is already held, otherwise shows the notice first instead of
     * requesting directly.
     */
    private void checkCameraPermissionAndStart() {
        if (XXPermissions.isGranted(this, "android.permission.CAMERA")) {
            startScanning();
        } else {
            showCameraPermissionNotice();
        }
    }

    // 摄像头使用公示，用户同意后才弹系统权限框
    private void showCameraPermissionNotice() {
        if (isFinishing() || isDestroyed()) return;
        isAskingPermission = true;
        // A one-element array lets the click lambdas refer to the dialog while it is still being
        // constructed, which a plain local variable cannot do because it is not yet assigned.
        final GeneralDialog[] notice = new GeneralDialog[1];
        notice[0] = new GeneralDialog(
                this,
                getString(R.string.scan_permission_title),
                getString(R.string.scan_permission_notice_message),
                getString(R.string.scan_permission_agree),
                getString(R.string.scan_permission_refuse),
                v -> {
                    notice[0].dismiss();
                    // The flag stays true through the system request so that the resume after the
                    // system dialog closes does not reopen the notice.
                    requestCameraPermission();
                },
                v -> {
                    notice[0].dismiss();
                    // Clearing the flag on refusal means the next resume shows the notice again.
                    isAskingPermission = false;
                });
        notice[0].show();
    }

    private void requestCameraPermission() {
        XXPermissions.with(this)
                .permission("android.permission.CAMERA")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        // A partial grant is treated like a denial that can still be asked again.
                        if (allGranted) {
                            startScanning();
                        } else {
                            showPermissionDeniedDialog(false);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        showPermissionDeniedDialog(doNotAskAgain);
                    }
                });
    }

    private void startScanning() {
        // Does nothing while an authorization is in progress, so a resume during the confirm
        // dialog or a network call does not reopen the camera.
        if (barcodeView != null && !hasConfirmed) {
            barcodeView.resume();
            startScanLineAnimation();
        }
    }

    private void stopScanning() {
        stopScanLineAnimation();
        if (barcodeView != null) {
            if (isFlashOn) {
                // 关灯，避免 pause 后手电常亮
                toggleFlash();
            }
            barcodeView.pause();
        }
    }

    private void toggleFlash() {
        isFlashOn = !isFlashOn;
        if (isFlashOn) {
            barcodeView.setTorchOn();
            tvFlash.setTextColor(0xFF009BE2); // 亮蓝
        } else {
            barcodeView.setTorchOff();
            tvFlash.setTextColor(0xFFFFFFFF);
        }
    }

    private void startScanLineAnimation() {
        // Cancels any running animator and any pending delayed start first, so repeated calls from
        // onResume and from failure restarts leave only one animator.
        stopScanLineAnimation();
        View scanLine = findViewById(R.id.view_scan_line);
        // The frame height is 0 before the first layout pass, so the start waits for layout.
        if (!scanFrame.isLaidOut()) {
            // Retries once layout has run; if the frame is still not laid out then, it posts
            // itself again.
            scanFrame.post(scanLineStarter);
            return;
        }
        // Reads the frame height at call time. The line
        // travels from 0 to the height minus 32 px, so an 800 px frame gives 0 to 768.
        scanLineAnimator = ObjectAnimator.ofFloat(scanLine, "translationY", 0f, scanFrame.getHeight() - 32f);
        // One top-to-bottom pass takes 2000 ms and repeats without end, jumping back to the top
        // each time.
        scanLineAnimator.setDuration(2000);
        scanLineAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scanLineAnimator.setInterpolator(new LinearInterpolator());
        scanLineAnimator.start();
    }

    private void stopScanLineAnimation() {
        // Also removes a start that is still waiting for layout, so a pause before the first
        // layout cannot start the line later.
        scanFrame.removeCallbacks(scanLineStarter);
        if (scanLineAnimator != null) {
            scanLineAnimator.cancel();
            scanLineAnimator = null;
        }
    }

    // ==================== 扫码结果处理 ====================

    private void handleQRCodeResult(String content) {
        // The latch is set before any network call, so a second frame decoded in the meantime is
        // dropped.
        if (hasConfirmed) return;
        hasConfirmed = true;
        // Pausing the camera here stops frame decoding for as long as the authorization takes.
        stopScanning();

        String sceneId = parseSceneId(content);
        // If scanConfirm fails, the error is shown, the latch is cleared and scanning resumes. If
        // it succeeds, the user is asked to confirm.
        QRCodeAuthManager.getInstance().scanConfirm(sceneId, new QRCodeAuthManager.OnScanActionListener() {
            @Override
            public void onSuccess() {
                showConfirmDialog(sceneId);
            }

            @Override
            public void onFailure(int code, String msg) {
                showTips(getString(R.string.scan_authorize_failed) + ": " + msg);
                hasConfirmed = false;
                startScanning();
            }
        });
    }

    /**
     * Tries JSON first, then a URL query parameter, and otherwise returns the raw text. For
     * example, {"sceneId":"a1"} gives a1, ?sceneId=a1 gives a1, and plain a1 fails both attempts
     * and is returned as is. An empty sceneId falls through to the next attempt.
     */
    private String parseSceneId(String content) {
        try {
            JSONObject object = new JSONObject(content);
            String sceneId = object.optString("sceneId", null);
            if (sceneId != null && !sceneId.isEmpty()) {
                return sceneId;
            }
        } catch (Exception ignored) {
        }
        try {
            Uri uri = Uri.parse(content);
            String sceneId = uri.getQueryParameter("sceneId");
            if (sceneId != null && !sceneId.isEmpty()) {
                return sceneId;
            }
        } catch (Exception ignored) {
        }
        return content;
    }

    private void showConfirmDialog(String sceneId) {
        // OK sends authorize and Cancel sends cancelAuth. Either way the dialog is dismissed
        // before the request.
        confirmDialog = new GeneralDialog(
                QRCodeScanActivity.this,
                getString(R.string.scan_confirm_title),
                getString(R.string.scan_confirm_message),
                getString(R.string.scan_confirm_ok),
                getString(R.string.cancel),
                v -> {
                    confirmDialog.dismiss();
                    confirmAuthorization(sceneId);
                },
                v -> {
                    confirmDialog.dismiss();
                    cancelAuthorization(sceneId);
                });
        confirmDialog.show();
    }

    private void confirmAuthorization(String sceneId) {
        // On success the screen closes. On failure the latch is cleared and the camera resumes, so
        // another code can be scanned.
        QRCodeAuthManager.getInstance().authorize(sceneId, new QRCodeAuthManager.OnScanActionListener() {
            @Override
            public void onSuccess() {
                showTips(getString(R.string.scan_authorize_success));
                finish();
            }

            @Override
            public void onFailure(int code, String msg) {
                showTips(getString(R.string.scan_authorize_failed) + ": " + msg);
                hasConfirmed = false;
                startScanning();
            }
        });
    }

    private void cancelAuthorization(String sceneId) {
        // The screen closes whether the cancel request succeeds or fails; only a failure shows its
        // message first.
        QRCodeAuthManager.getInstance().cancelAuth(sceneId, new QRCodeAuthManager.OnScanActionListener() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onFailure(int code, String msg) {
                showTips(msg);
                finish();
            }
        });
    }

    // ==================== 相册识别 ====================

    private final ActivityResultLauncher<String> albumLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onAlbumImagePicked);

    private void onAlbumImagePicked(Uri uri) {
        // A null uri means the picker was closed without choosing an image.
        if (uri == null) return;
        try {
            Bitmap bitmap;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), uri);
                // The software allocator is needed because getPixels in decodeQRCode cannot read a
                // hardware bitmap.
                bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, s) -> decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE));
            } else {
                @SuppressWarnings("deprecation")
                Bitmap b = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                bitmap = b;
            }
            String content = decodeQRCode(bitmap);
            if (content != null) {
                handleQRCodeResult(content);
            } else {
                showTips(getString(R.string.scan_no_qrcode));
            }
        } catch (Exception e) {
            showTips(getString(R.string.scan_no_qrcode));
        }
    }

    /**
     * Copies the bitmap's ARGB pixels into an int array, converts them to luminance and binarizes
     * with HybridBinarizer. It then decodes with only QR allowed and TRY_HARDER set. It returns
     * the text, or null when no code is found. For example, a 1080x1920 image needs 2,073,600
     * ints, about 8.3 MB.
     */
    private String decodeQRCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(binaryBitmap, hints).getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            // Resets the reader's state whether decoding succeeded or not.
            reader.reset();
        }
    }

    /**
     * For a permanent denial the button opens this app's settings page; otherwise it runs the
     * permission check again, which shows the notice once more.
     */
    private void showPermissionDeniedDialog(boolean permanentlyDenied) {
        final GeneralDialog[] dialog = new GeneralDialog[1];
        dialog[0] = new GeneralDialog(
                QRCodeScanActivity.this,
                getString(R.string.scan_permission_title),
                getString(R.string.scan_permission_message),
                getString(R.string.scan_permission_settings),
                getString(R.string.cancel),
                v -> {
                    dialog[0].dismiss();
                    // Cleared before either action, so that the resume after returning from
                    // Settings checks permission again and starts the camera if it was granted.
                    isAskingPermission = false;
                    if (permanentlyDenied) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    } else {
                        checkCameraPermissionAndStart();
                    }
                },
                v -> {
                    dialog[0].dismiss();
                    isAskingPermission = false;
                });
        dialog[0].show();
    }
}
