/*
 * Builds the account tab: a user header, three shortcuts that need a login, and a column of rows
 * built in code, and keeps the header and an OTA row in step with stored login state and device
 * connections. onCreate registers with EventBus so that onDeviceEvent can redraw the header after
 * a login or a profile save, and can re-evaluate the OTA row when a device connects or detaches;
 * onDestroy unregisters. onResume asks the server to validate the session, clearing the stored
 * user on a 400 or 403 answer, and re-checks the OTA row. The version row fetches the newest
 * release from the server, and the nested parser turns its JSON into an UpdateEntity or into a tip
 * that nothing newer exists.
 */
package com.cynevan.musicbox.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.view.MineCenterClassItem;
import com.cynevan.musicbox.base.view.WPGeneralItem;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudURL;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.ui.device.OTADeviceActivity;
import com.cynevan.musicbox.ui.mine.effect.MineEffectListActivity;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.xuexiang.xupdate.XUpdate;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.listener.IUpdateParseCallback;
import com.xuexiang.xupdate.proxy.IUpdateParser;
import com.xuexiang.xupdate.utils.UpdateUtils;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class MineFragment extends Fragment {

    private ShapeableImageView mUserAvatarImgView;
    private TextView nicknameTxtView;
    /**
     * Kept as a field, unlike the other rows, so updateOtaEntryVisibility can change it after the
     * view is built; it is null until onCreateView runs, and that method checks for this.
     */
    private WPGeneralItem otaUpgradeCell;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onCreateView, so events can arrive before any view
        // exists; updateLoginStatus and updateOtaEntryVisibility return early in that case.
        EventBus.getDefault().register(this);


    }

    @Override
    public void onDestroy() {
        // Paired with the register call in onCreate; EventBus keeps a reference to this subscriber
        // until this call runs.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the tab becomes visible, so a session that is no longer valid is caught
        // and the header goes back to the login prompt.
        checkIsLogin();
        updateOtaEntryVisibility();

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mine_mine_fragment, container, false);

        mUserAvatarImgView = view.findViewById(R.id.user_avatar);
        nicknameTxtView = view.findViewById(R.id.user_nickname);

        ConstraintLayout layoutUserInfo = view.findViewById(R.id.user_info_section);
        // The header opens the profile screen when a user is logged in and the login screen
        // otherwise. Each shortcut below repeats this check inside its click handler, so the
        // choice is made at click time and not when the view is built.
        layoutUserInfo.setOnClickListener(v->{
            if (UserManager.getInstance().isUserLoggedIn()) {
                startActivity(new Intent(requireContext(), MinePersonalActivity.class));
            } else {
                startActivity(new Intent(requireContext(), LoginActivity.class));
            }

        });

        MineCenterClassItem viewShare = view.findViewById(R.id.eq_browse_operation);
        viewShare.setText(getString(R.string.mine_my_share));
        viewShare.setImageResource(R.drawable.icon_mine_share);

        MineCenterClassItem viewLike = view.findViewById(R.id.eq_like_operation);
        viewLike.setText(getString(R.string.mine_my_like));
        viewLike.setImageResource(R.drawable.icon_mine_like);

        MineCenterClassItem viewCollect = view.findViewById(R.id.eq_coll_operation);
        viewCollect.setText(getString(R.string.mine_my_collect));
        viewCollect.setImageResource(R.drawable.icon_mine_collect);


        // For products that pass isEffectSchemeProduct, both shares and collections open the
        // shared effect list screen, with a type extra that tells it which list to show. Other
        // products keep their own separate screens. Likes have no such branch.
        viewShare.setOnClickListener(v->{
            if (UserManager.getInstance().isUserLoggedIn()) {
                Intent intent;
                if (isEffectSchemeProduct()) {
                    intent = new Intent(this.requireContext(), MineEffectListActivity.class);
                    intent.putExtra(MineEffectListActivity.EXTRA_TYPE, MineEffectListActivity.TYPE_SHARE);
                } else {
                    intent = new Intent(requireContext(), MineShareEQActivity.class);
                }
                startActivity(intent);
            } else {
                startActivity(new Intent(requireContext(), LoginActivity.class));
            }
        });

        viewLike.setOnClickListener(v->{
            if (UserManager.getInstance().isUserLoggedIn()) {
                startActivity(new Intent(requireContext(), MineLikeActivity.class));
            } else {
                startActivity(new Intent(requireContext(), LoginActivity.class));
            }
        });

        viewCollect.setOnClickListener(v->{
            if (UserManager.getInstance().isUserLoggedIn()) {
                Intent intent;
                if (isEffectSchemeProduct()) {
                    intent = new Intent(this.requireContext(), MineEffectListActivity.class);
                    intent.putExtra(MineEffectListActivity.EXTRA_TYPE, MineEffectListActivity.TYPE_COLLECT);
                } else {
                    intent = new Intent(requireContext(), MineCollectActivity.class);
                }
                startActivity(intent);
            } else {
                startActivity(new Intent(requireContext(), LoginActivity.class));
            }
        });

        // Shows the stored user at once instead of waiting for the server check that onResume
        // starts.
        updateLoginStatus();

        LinearLayout listSection = view.findViewById(R.id.list_section);
        // The rows are created in code and appended one after another, so the order of these
        // blocks is the order on screen.
        WPGeneralItem privacyItem = new WPGeneralItem(requireContext());
        privacyItem.setLeftImage(R.drawable.ic_privacy_policy);
        privacyItem.setLeftText(getString(R.string.mine_pro));
        privacyItem.setRightText("");
        listSection.addView(privacyItem);
        privacyItem.setOnClickListener(v->{
            startActivity(new Intent(requireContext(), PrivacyProtocolActivity.class));
        });

        WPGeneralItem userAgreementItem = new WPGeneralItem(requireContext());
        userAgreementItem.setLeftImage(R.drawable.ic_user_agreement);
        userAgreementItem.setLeftText(getString(R.string.mine_user_agreement));
        userAgreementItem.setRightText("");
        listSection.addView(userAgreementItem);
        userAgreementItem.setOnClickListener(v->{
            startActivity(new Intent(requireContext(), UserProtocolActivity.class));
        });

        WPGeneralItem feedbackItem = new WPGeneralItem(requireContext());
        feedbackItem.setLeftImage(R.drawable.ic_device_version);
        feedbackItem.setLeftText(getString(R.string.mine_feedback));
        feedbackItem.setRightText("");
        listSection.addView(feedbackItem);
        feedbackItem.setOnClickListener(v->{
            startActivity(new Intent(requireContext(), MineFeedbackActivity.class));
        });

        WPGeneralItem settingItem = new WPGeneralItem(requireContext());
        settingItem.setLeftImage(R.drawable.icon_setting);
        settingItem.setLeftText(getString(R.string.mine_setting));
        settingItem.setRightText("");
        listSection.addView(settingItem);
        settingItem.setOnClickListener(v->{
            startActivity(new Intent(requireContext(), MineAppSettingActivity.class));
        });

        WPGeneralItem shareItem = new WPGeneralItem(requireContext());
        shareItem.setLeftImage(R.drawable.ic_mine_share);
        shareItem.setLeftText(getString(R.string.mine_share));
        shareItem.setRightText("");
        listSection.addView(shareItem);
        shareItem.setOnClickListener(v->{
            shareAppTodownload();
        });

        WPGeneralItem versionItem = new WPGeneralItem(requireContext());
        versionItem.setLeftImage(R.drawable.ic_mine_version);
        versionItem.setLeftText(getString(R.string.mine_version));
        // The version label is a fixed string. It has to be kept in step with the "2.4.6" and 2460
        // pair that the update parser compares against.
        versionItem.setRightText("v2.4.6");
        versionItem.setRightImage(0);
        listSection.addView(versionItem);
        versionItem.setOnClickListener(v->{
            checkNewVersion();

        });

        // Added last, so it sits at the bottom of the list. Its visibility is set right after it
        // is built, and again on every resume and on every connect or detach event.
        otaUpgradeCell = new WPGeneralItem(requireContext());
        otaUpgradeCell.setLeftImage(R.drawable.ic_device_ota);
        otaUpgradeCell.setLeftImageTint(R.color.main_selected_color);
        otaUpgradeCell.setLeftText(getString(R.string.device_tab_ota));
        otaUpgradeCell.setRightText("");
        listSection.addView(otaUpgradeCell);
        otaUpgradeCell.setOnClickListener(v->{
            startActivity(new Intent(requireContext(), OTADeviceActivity.class));
        });
        updateOtaEntryVisibility();

        return view;
    }

    private void updateOtaEntryVisibility() {
        if (otaUpgradeCell == null) {
            return;
        }
        // The row is hidden while any BLE device is connected and shown otherwise.
        boolean hasBleConnected = MBDeviceManager.getInstance().isAnyBleConnected();
        otaUpgradeCell.setVisibility(hasBleConnected ? View.GONE : View.VISIBLE);
    }

    private boolean isEffectSchemeProduct() {
        // Reads the product info that was stored last, so the answer follows that product. With no
        // product stored the result is false, and the plain share and collect screens are used.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo == null) {
            return false;
        }
        String schemeNo = productInfo.getSchemeNo();
        // Only these four exact strings match; for example "2801" matches but "280" does not.
        return "25".equals(schemeNo)
                || "26".equals(schemeNo)
                || "28".equals(schemeNo)
                || "2801".equals(schemeNo);
    }

    private void checkNewVersion() {
        // 自定义版本检查
        String fullUrl = CloudURL.BASE_URL + "/appver/version/";
        // The installed version code is appended to the endpoint path; for example, code 246 gives
        // BASE_URL + "/appver/version/246". XUpdate then requests this address and hands the
        // response body to CustomUpdateParser.
        String updateUrl = fullUrl + UpdateUtils.getVersionCode(requireContext());
        LogUtil.d("updateUrl=" + updateUrl);
        XUpdate.newBuild(requireContext())
                .updateUrl(updateUrl)
                .updateParser(new CustomUpdateParser(requireContext()))
                .update();
    }

    /**
     * Turns the version endpoint's JSON into an UpdateEntity, and returns null on an error or when
     * no upgrade is needed. It is an inner class so it can call the fragment's requireActivity and
     * getString.
     */
    public class CustomUpdateParser implements IUpdateParser {
        public CustomUpdateParser(Context ctx) {
        }

        @Override
        public UpdateEntity parseJson(String json) throws Exception {
            LogUtil.d("parseJson: " + json);
            // 使用 JSONObject 解析响应
            JSONObject jsonObject = new JSONObject(json);
            // optInt returns 0 when "code" is absent, so a body without that key is treated as
            // success.
            int code = jsonObject.optInt("code");

            if (code != 0) {
                LogUtil.e("版本检查出错，返回代码: " + code);
                dismissWaitDialog();
                return null;
            }

            JSONObject dataObject = jsonObject.optJSONObject("data");
            // A missing data object or one that is not an object both give null here, just like a
            // nonzero code.
            if (dataObject == null) {
                LogUtil.e("版本检查出错，data 字段为空");
                dismissWaitDialog();
                return null;
            }

            // 获取更新信息
            String filePath = dataObject.optString("FilePath");
            String downloadUrl = dataObject.optString("BaseUrl") + filePath;

            int versionCode = dataObject.optInt("Code");
            String versionName = dataObject.optString("Name");
            String updateLog = dataObject.optString("Log");
            String updateLogEn = dataObject.optString("LogEn");

            // 根据当前语言选择更新日志
            String updateContent = getUpdateContent(updateLog, updateLogEn);

            // 比较版本信息，判断是否需要更新
            if (shouldUpgrade(versionName, versionCode, "2.4.6", 2460)) {
                // The wait dialog is closed before the entity is returned, so the update prompt
                // does not appear behind it.
                dismissWaitDialog();
                return new UpdateEntity()
                        .setHasUpdate(true)
                        .setIsIgnorable(false)
                        .setVersionCode(versionCode)
                        .setVersionName("v" + versionName)
                        .setUpdateContent(updateContent)
                        .setDownloadUrl(downloadUrl);
            } else {
                // 当前已是最新版本
                // 使用 KongzueDialog 显示提示对话框
                requireActivity().runOnUiThread(()->{
                    TipDialog.show(getString(R.string.mine_check_version), WaitDialog.TYPE.WARNING, 2000);
                });


                return null;
            }
        }

        @Override
        public void parseJson(String json, IUpdateParseCallback callback) throws Exception {
            // Delegates to the synchronous parse, so both entry points give the same result,
            // including null.
            callback.onParseResult(parseJson(json));
        }

        @Override
        public boolean isAsyncParser() {
            return false;
        }

        // 判断是否需要升级
        private boolean shouldUpgrade(String newVersionName, int newVersionCode, String oldVersionName, int oldVersionCode) {
            // 确保传递的版本号是有效的字符串
            if (newVersionName == null || oldVersionName == null || newVersionName.isEmpty() || oldVersionName.isEmpty()) {
                // A missing or empty version name from the server means no upgrade is offered.
                LogUtil.e("版本号为空，无法比较");
                return false;
            }

            // 比较版本名
            int comparison = compareVersion(newVersionName, oldVersionName);
            // The version name decides first, and versionCode only breaks a tie. For example,
            // server "2.4.6"/2461 against 2.4.6/2460 gives a comparison of 0, then 2461 > 2460, so
            // the result is true. Server "2.4.5"/9999 gives a negative comparison, so the result
            // is false.
            if (comparison > 0) {
                return true;  // 新版本号更高
            } else if (comparison == 0) {
                // 版本号相同，比较 versionCode
                return newVersionCode > oldVersionCode;
            }

            return false;
        }

        // 比较版本号
        private int compareVersion(String version1, String version2) {
            // Splits on dots and compares the parts one by one as integers, padding the shorter
            // version with zeros. So "2.5" against "2.4.6" returns 5 - 4 = 1 at the second part,
            // and "2.4" equals "2.4.0". A part that is not a number, such as "6-beta", makes
            // Integer.parseInt throw, and that exception leaves parseJson.
            String[] v1 = version1.split("\\.");
            String[] v2 = version2.split("\\.");

            int length = Math.max(v1.length, v2.length);

            for (int i = 0; i < length; i++) {
                int num1 = i < v1.length ? Integer.parseInt(v1[i]) : 0;
                int num2 = i < v2.length ? Integer.parseInt(v2[i]) : 0;

                if (num1 != num2) {
                    // Only the sign of this result is used by shouldUpgrade.
                    return num1 - num2;
                }
            }
            return 0;
        }

        private String getUpdateContent(String updateLog, String updateLogEn) {
            // A Chinese locale gets Log; every other language gets LogEn.
            if (LanguageManager.isChineseLang()) {
                return updateLog;
            } else {
                return updateLogEn;
            }
        }

        // 关闭等待对话框
        private void dismissWaitDialog() {
            // Called on the error paths and on the upgrade path of parseJson. The up-to-date path
            // shows a TipDialog instead.
            requireActivity().runOnUiThread(()->{
                WaitDialog.dismiss();
            });

        }

    }

    public void checkIsLogin() {
        // Asks the server to validate the stored session. A response or an error with code 400 or
        // 403 clears the stored user and redraws the header. Any other code leaves the local login
        // as it is, so a network failure does not log the user out.
        CloudAPI.getInstance().signAuthentication(new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
                if (result.code == 400 || result.code == 403) {
                    UserManager.getInstance().clearUser();
                    updateLoginStatus();
                }

            }

            @Override
            public void onCloudError(int code, String msg) {
                if (code == 400 || code == 403) {
                    UserManager.getInstance().clearUser();
                    updateLoginStatus();
                }

            }
        });
    }



    /**
     * No threadMode is set, so EventBus's default posting mode applies. Login success and profile
     * saves redraw the header, connect and detach events re-check the OTA row, and all other
     * events are ignored.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        if (event.what == DeviceEvent.EVENT_MSG_LOGIN_SUCCESS) {
            updateLoginStatus();
        } else if (event.what == DeviceEvent.EVENT_USER_INFORMATION_SAVE) {
            updateLoginStatus();
        } else if (event.what == DeviceEvent.EVENT_DEVICE_CONNECTED || event.what == DeviceEvent.EVENT_DEVICE_DETACHED) {
            updateOtaEntryVisibility();
        }
    }

    private void updateLoginStatus() {
        // Before onCreateView or once detached there is nothing to show; onCreateView shows the
        // stored user when the views are built.
        if (nicknameTxtView == null || !isAdded()) {
            return;
        }
        // Reads back the user saved in the default MMKV store under "login_user". When no user is
        // stored, the header shows the login text and the app icon.
        UserRes user = MMKV.defaultMMKV().decodeParcelable("login_user", UserRes.class);
        if (user == null) {
            nicknameTxtView.setText(getString(R.string.login));
            mUserAvatarImgView.setImageResource(R.drawable.icon);
        } else {
            // Falls back to the username when the nickname is null or empty.
            String displayName = TextUtils.isEmpty(user.data.nickname) ? user.data.username : user.data.nickname;

            nicknameTxtView.setText(displayName);
            // Glide.with(this) ties the load to the fragment's lifecycle. The app icon is shown
            // while the image loads and when it fails, and the image gets a 16 px corner radius
            // with no margin.
            Glide.with(this)
                    .load(user.data.avatar)
                    .placeholder(R.drawable.icon)  // 占位符
                    .error(R.drawable.icon)        // 错误图片
                    .transform(new RoundedCornersTransformation(16, 0))
                    .into(mUserAvatarImgView);
        }
    }

    /**
     * Opens the share board with a web link whose title and description are chosen by language and
     * whose thumbnail is the app icon. The listener below shows a toast for success, failure or
     * cancel.
     */
    void shareAppTodownload() {
        UMWeb web = new UMWeb("https://www.musicbox.example/share/app.html");
        String title = LanguageManager.isChineseLang() ? "自由自在，我爱我声" : "Free and Easy, I Love My Voice";
        String description = LanguageManager.isChineseLang() ? "Music Box -- 让聆听拥有不一样的体验" : "Music Box -- Let listening have a different experience";
        web.setTitle(title);
        web.setThumb(new UMImage(getContext(), R.drawable.icon


        ));  //缩略图
        web.setDescription(description);

        // 创建UMShareListener
        UMShareListener shareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                String message = LanguageManager.isChineseLang() ? "分享成功" : "Share Success";
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                String message = LanguageManager.isChineseLang() ? "分享失败：" : "Share Failed: ";
                // The failure toast adds the throwable's message after the prefix.
                Toast.makeText(getContext(), message + t.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                String message = LanguageManager.isChineseLang() ? "分享取消" : "Share Cancelled";
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        };

        // 创建并配置ShareBoardConfig
        ShareBoardConfig config = new ShareBoardConfig();
        // The board's title and cancel text follow the app language; circular item backgrounds and
        // the page indicator are turned on.
        config.setTitleText(LanguageManager.isChineseLang() ? "分享到" : "Share to");
        config.setCancelButtonText(LanguageManager.isChineseLang() ? "取消" : "Cancel");
        config.setTitleVisibility(true);
        config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_CIRCULAR);
        config.setIndicatorVisibility(true);

        // 使用ShareAction并设置config
        new ShareAction(requireActivity()).withMedia(web)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN_FAVORITE,
                        SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.DINGTALK)
                .setCallback(shareListener)
                .open(config);
    }
}
