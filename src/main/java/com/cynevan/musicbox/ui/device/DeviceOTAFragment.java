/*
 * Shows the device firmware update screen: a WebView page, a line of text with tappable links to
 * the user agreement and privacy policy, the device firmware version, and a button that opens
 * USBOtaActivity. The version is kept in an activity-scoped DeviceOTAViewModel, so a recreated
 * fragment shows the stored value instead of reading it again. Otherwise a loading dialog covers a
 * retried device read, whose callback stores the version and updates the label.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.hjq.shape.view.ShapeButton;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.view.GeneralLoadingDialog;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.ui.device.adapter.MBDataCallbackAdapter;
import com.cynevan.musicbox.ui.device.model.DeviceOTAViewModel;
import com.cynevan.musicbox.ui.mine.PrivacyProtocolActivity;
import com.cynevan.musicbox.ui.mine.UserProtocolActivity;

public class DeviceOTAFragment extends Fragment {

    private ShapeButton usbOtaStartBtn;
    private WebView deviceOtaWebView;
    private TextView deviceOtaLink;
    private TextView deviceOtaVersion;
    /**
     * Obtained from the activity, so the version it holds survives this fragment's view being
     * recreated.
     */
    private DeviceOTAViewModel deviceOTAViewModel;

    /**
     * Created only by readFirmwareVersion, so it is null when the version was already loaded.
     */
    private GeneralLoadingDialog loadingDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_ota_fragment, container, false);

        deviceOtaWebView = view.findViewById(R.id.device_ota_web_view);
        deviceOtaWebView.setBackgroundColor(Color.TRANSPARENT);
        // This background replaces the transparent color set just above, since both calls set the
        // view's background.
        deviceOtaWebView.setBackgroundResource(R.drawable.round_back_8dp);

        deviceOtaLink = view.findViewById(R.id.device_ota_link);
        deviceOtaVersion = view.findViewById(R.id.device_ota_version);
        usbOtaStartBtn = view.findViewById(R.id.usb_ota_start_btn);
        usbOtaStartBtn.setEnabled(true);
        usbOtaStartBtn.setBackgroundResource(R.drawable.rounded_button_background);

        // 获取 Activity 范围的 ViewModel
        deviceOTAViewModel = new ViewModelProvider(requireActivity()).get(DeviceOTAViewModel.class);

        // 将初始化 UI 的逻辑集中到 setupComponents 方法中
        setupComponents();

        // Skips the device read when the ViewModel already has a version, and shows it with a V
        // prefix.
        if (deviceOTAViewModel.isVersionLoaded()) {
            // 如果版本号已加载，直接更新 UI
            deviceOtaVersion.setText(getString(R.string.empty_string) + "V" + deviceOTAViewModel.getDeviceVersion().getValue());
        } else {
            // 如果版本号未加载，显示加载中提示并请求版本号
            deviceOtaVersion.setText(getString(R.string.empty_string) + getString(R.string.ota_version_loding));
            readFirmwareVersion();  // 读取固件版本号
        }

        return view;
    }

    // 初始化组件，包括 WebView、按钮事件、链接文本等
    private void setupComponents() {
        // 加载 WebView 内容
        long timestamp = System.currentTimeMillis();
        // Using the current time as a query value makes each load request a different URL.
        String url = "https://www.device-vendor.example/protocol/OTA-v2.html?s=" + timestamp;
        deviceOtaWebView.loadUrl(url);

        // 设置带超链接的文本
        setupLinkText(deviceOtaLink);

        // 设置 USB OTA 按钮事件
        usbOtaStartBtn.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), USBOtaActivity.class);
            // Passes the version the ViewModel holds at tap time, which may not be set yet if the
            // read has not finished.
            intent.putExtra("lastVersion", deviceOTAViewModel.getDeviceVersion().getValue());  // 使用 ViewModel 中的版本号
            startActivity(intent);
        });
    }

    private void setupLinkText(TextView textView) {
        // The formatted text must contain all three pieces, because indexOf returns -1 for a
        // missing one and setSpan rejects a negative start. If a piece appears more than once,
        // only its first occurrence is styled.
        String completeText = String.format(getString(R.string.agreement_privacy_text),
                getString(R.string.agreement_privacy_Check),
                getString(R.string.user_agreement),
                getString(R.string.privacy_policy));

        SpannableString spannableString = new SpannableString(completeText);

        // 第一部分：不需要跳转的文本
        int staticTextColor = getResources().getColor(R.color.white);
        String staticText = getString(R.string.agreement_privacy_Check);
        int startStatic = completeText.indexOf(staticText);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(staticTextColor);
        spannableString.setSpan(colorSpan, startStatic, startStatic + staticText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 第二部分：跳转到用户协议页面
        String userAgreement = getString(R.string.user_agreement);
        int startUserAgreement = completeText.indexOf(userAgreement);
        // Tapping opens UserProtocolActivity; updateDrawState recolors the link and removes the
        // default underline.
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent i = new Intent(getContext(), UserProtocolActivity.class);
                startActivity(i);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.login_privacy_color));
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(userAgreementSpan, startUserAgreement, startUserAgreement + userAgreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 第三部分：跳转到隐私政策页面
        String privacyPolicy = getString(R.string.privacy_policy);
        int startPrivacy = completeText.indexOf(privacyPolicy);
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent i = new Intent(getContext(), PrivacyProtocolActivity.class);
                startActivity(i);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.login_privacy_color));
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(privacySpan, startPrivacy, startPrivacy + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
        // Without LinkMovementMethod, the ClickableSpans would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Covers the screen with a loading dialog and passes 3 to AppManager's retried version read.
     */
    private void readFirmwareVersion() {
        // 启动 Loading Dialog
        loadingDialog = new GeneralLoadingDialog(getContext());
        loadingDialog.setLoadingText(getString(R.string.general_loding));
        loadingDialog.show();

        AppManager.getInstance().readFwVersionWithRetry(3, new MBDataCallbackAdapter() {
            @Override
            public void onMBDataReadResult(int cmd, int result, byte[] data) {
                // Results for other command codes are ignored here.
                if (cmd == 12) { // 固件版本号
                    if (result == 0 && data != null && data.length >= 7) {
                        byte[] versionBytes = new byte[3];
                        // Bytes 4 to 6 hold the version, so at least seven bytes are required.
                        // Three zero bytes are shown as 0.1; otherwise the bytes become a String
                        // using the platform default charset.
                        System.arraycopy(data, 4, versionBytes, 0, 3);
                        String version;
                        if (versionBytes[0] == 0 && versionBytes[1] == 0 && versionBytes[2] == 0) {
                            version = "0.1";
                        } else {
                            version = new String(versionBytes);
                        }

                        // 更新并保存版本号在 ViewModel 中
                        deviceOTAViewModel.setDeviceVersion(version);

                        // 更新 UI 并关闭 Dialog
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                deviceOtaVersion.setText(activity.getString(R.string.empty_string) + "V" + version);
                                loadingDialog.dismiss();  // 关闭 Dialog
                            });
                        }
                    } else {
                        // On a failed or short reply the dialog is still closed, and the label
                        // keeps its loading text.
                        LogUtil.e("Failed to read firmware version or received invalid data.");
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> loadingDialog.dismiss());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a dialog that is still showing when the view goes away, for example while the
        // read has not answered; it is null when no read was started.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
