/*
 * Builds the settings screen: a list of rows created in code for the privacy policy, the user
 * agreement, feedback, sharing and the version check, plus buttons for sign-out and account
 * deletion. Sign-out and a successful account deletion both remove the "login_user" entry from the
 * default MMKV store and post an EVENT_MSG_LOGIN_SUCCESS DeviceEvent. onDeviceEvent relays that
 * event as EVENT_USER_CHANGED and then closes the screen. The version check runs an XUpdate
 * request through the nested CustomUpdateParser, which only returns an update when the server's
 * version code is above the fixed current code 2460. The share row opens a share panel and reports
 * the outcome in toasts.
 */
package com.cynevan.musicbox.ui.mine;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.base.view.WPGeneralItem;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.view.ProtocolDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.xuexiang.xupdate.XUpdate;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.listener.IUpdateParseCallback;
import com.xuexiang.xupdate.proxy.IUpdateParser;
import com.xuexiang.xupdate.proxy.impl.DefaultUpdateChecker;
import com.xuexiang.xupdate.utils.UpdateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class MineSettingActivity extends BaseActivity {

    /**
     * Kept in a field so the anonymous listener can dismiss the same dialog it was created with.
     * Each doDeleteAccount call replaces it with a new dialog.
     */
    private ProtocolDialog protocolDialog;

    @Override
    public int getLayoutID() {
        return R.layout.mine_setting_activity;
    }

    @Override
    public void initView() {
        // titleBar comes from BaseActivity. The right icon is cleared, and the back arrow only
        // finishes this activity.
        titleBar.setTitle(getString(R.string.mine_set_title));
        titleBar.setRightIcon(null);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });
        // Rows are appended to this container one after another, so the on-screen order follows
        // the order of the addView calls below.
        LinearLayout listSection = findViewById(R.id.setting_list_section);
        WPGeneralItem privacyItem = new WPGeneralItem(MineSettingActivity.this);
        privacyItem.setLeftImage(R.drawable.ic_privacy_policy);
        privacyItem.setLeftText(getString(R.string.mine_pro));
        privacyItem.setRightText("");
        listSection.addView(privacyItem);
        privacyItem.setOnClickListener(view -> {
            Intent intent = new Intent(MineSettingActivity.this, PrivacyProtocolActivity.class);
            startActivity(intent);
        });

        WPGeneralItem userProItem = new WPGeneralItem(MineSettingActivity.this);
        userProItem.setLeftImage(R.drawable.ic_user_agreement);
        userProItem.setLeftText(getString(R.string.mine_user_agreement));
        userProItem.setRightText("");
        listSection.addView(userProItem);
        userProItem.setOnClickListener(view -> {
            Intent intent = new Intent(MineSettingActivity.this, UserProtocolActivity.class);
            startActivity(intent);
        });

        WPGeneralItem feedbackItem = new WPGeneralItem(MineSettingActivity.this);
        feedbackItem.setLeftImage(R.drawable.ic_device_version);
        feedbackItem.setLeftText(getString(R.string.mine_feedback));
        feedbackItem.setRightText("");
        listSection.addView(feedbackItem);

        WPGeneralItem shareItem = new WPGeneralItem(MineSettingActivity.this);
        shareItem.setLeftImage(R.drawable.ic_mine_share);
        shareItem.setLeftText(getString(R.string.mine_share));
        shareItem.setRightText("");
        listSection.addView(shareItem);
        shareItem.setOnClickListener(view -> shareAppTodownload());

        WPGeneralItem versionItem = new WPGeneralItem(MineSettingActivity.this);
        versionItem.setLeftImage(R.drawable.ic_mine_version);
        versionItem.setLeftText(getString(R.string.mine_version));
        // This label is fixed text and is not read from the package, and CustomUpdateParser
        // compares against a matching fixed code of 2460. A version change needs both places
        // updated.
        versionItem.setRightText("v2.4.6_2460");
        versionItem.setRightImage(0);
        listSection.addView(versionItem);
        versionItem.setOnClickListener(view -> checkNewVersion());

        // 按钮事件
        findViewById(R.id.setting_login_out).setOnClickListener(view -> signOut());
        // Deletion only starts after a confirmation dialog. Sign-out acts at once, with no prompt.
        findViewById(R.id.setting_un_register).setOnClickListener(view -> unRegisterUser());
    }

    @Override
    public void initData() {

    }

    /**
     * 更新检测
     */
    private void checkNewVersion(){
        // This loading tip is dismissed by the checker below once the request ends, whether it
        // succeeded or not. Every return path in parseJson also calls TipDialog.dismiss().
        runOnUiThread(() -> TipDialog.show(getString(R.string.general_loding), -1.0F));
        // 使用更新接口
        String url = "https://soundly.vendor.example/api/appver/version/" + UpdateUtils.getVersionCode(this);
        // The request URL ends with the installed version code from UpdateUtils. update() starts
        // the request, and CustomUpdateParser replaces the default handling of the response.
        XUpdate.newBuild(this)
                .updateUrl(url)
                .updateChecker(new DefaultUpdateChecker() {
                    @Override
                    public void onAfterCheck() {
                        super.onAfterCheck();
                        TipDialog.dismiss();
                    }
                })
                .updateParser(new CustomUpdateParser())
                .update();
    }

    /**
     * 退出登录
     */
    private void signOut() {
        // Removing this key is the whole local logout. No server call is made.
        MMKV.defaultMMKV().remove("login_user");
        // The event reaches EventBus subscribers, including onDeviceEvent when this activity is
        // registered. It is relayed there as EVENT_USER_CHANGED.
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));
        finish();
    }

    /**
     * 账户注销
     */
    private void unRegisterUser() {
        // A user who isn't logged in only gets a warning tip for 1000 ms, and no request is sent.
        if (UserManager.getInstance().isUserLoggedIn()) {
            String userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
            doDeleteAccount(userid);
        } else {
            TipDialog.show("您尚未登录，无法注销账号", WaitDialog.TYPE.WARNING, 1000);
        }
    }

    private void doDeleteAccount(String userid) {
        // The confirmation reuses the factory-reset title and the yes/no labels, with the
        // account-deletion text as its body.
        protocolDialog = new ProtocolDialog(
                this,
                getString(R.string.device_factory_reset_tips),
                getString(R.string.delete_account_content),
                getString(R.string.device_factory_reset_yes),
                getString(R.string.device_factory_reset_no),
                new ProtocolDialog.ProtocolDialogListener() {
                    @Override
                    public void onAgree() {
                        // On code 0 the local login is cleared the same way as signOut. On error
                        // or another code only the message is shown and the stored login stays.
                        CloudAPI.getInstance().deleteAccount(userid, "注销账号", new OnCloudListener<BaseRes>() {
                            @Override
                            public void onCloudResponse(BaseRes result) {
                                // The server message is shown whatever the result code is.
                                showTips(result.msg);
                                if (result.code != 0) {
                                    return;
                                }
                                // Unlike signOut, this path does not call finish itself. Closing
                                // the screen is left to subscribers of the event below, such as
                                // onDeviceEvent.
                                MMKV.defaultMMKV().remove("login_user");
                                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));
                            }

                            @Override
                            public void onCloudError(int code, String msg) {
                                showTips(msg);
                            }
                        });
                        // The dialog closes as soon as the request is sent, without waiting for
                        // the response. The result only shows up later as a tip.
                        protocolDialog.dismiss();
                    }

                    @Override
                    public void onDisagree() {
                        protocolDialog.dismiss();
                    }

                    @Override
                    public void onUserAgreementClick() {
                        // The links inside the dialog open the same protocol screens as the first
                        // two list rows.
                        Intent intent = new Intent(MineSettingActivity.this, UserProtocolActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onPrivacyPolicyClick() {
                        Intent intent = new Intent(MineSettingActivity.this, PrivacyProtocolActivity.class);
                        startActivity(intent);
                    }
                }
        );
        protocolDialog.show();
    }

    /**
     * 分享给朋友
     */
    private void shareAppTodownload() {
        // The shared item is a web link with a title, the app icon as thumbnail and a description.
        UMWeb web = new UMWeb("https://www.vendor.example/");
        web.setTitle("自由自在，我爱我声");
        web.setThumb(new UMImage(this, R.drawable.icon));
        web.setDescription("Soundly -- 让每一次聆听都成为一场独特的体验");

        UMShareListener shareListener = new UMShareListener() {
            // Nothing is shown when sharing starts. Only success, failure and cancel produce a
            // toast.
            @Override
            public void onStart(SHARE_MEDIA share_media) {}

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                Toast.makeText(MineSettingActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                // The failure toast adds the throwable's message after the fixed prefix.
                Toast.makeText(MineSettingActivity.this, "分享失败：" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                Toast.makeText(MineSettingActivity.this, "分享取消", Toast.LENGTH_SHORT).show();
            }
        };

        // The panel offers only the five listed targets, and shareListener receives the outcome.
        new ShareAction(this)
                .withMedia(web)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN_FAVORITE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                .setCallback(shareListener)
                .open();
    }


    /**
     * Parses the version response synchronously. A null result means there is nothing to offer,
     * and in that case any tip is already handled here.
     */
    private class CustomUpdateParser implements IUpdateParser {
        @Override
        public UpdateEntity parseJson(String json) throws Exception {
            JSONObject jsonObject = new JSONObject(json);
            // optInt gives 0 when "code" is missing, so a response without a code is treated as
            // success.
            int code = jsonObject.optInt("code");
            if (code != 0) {
                TipDialog.dismiss();
                return null;
            }

            JSONObject dataObject = jsonObject.optJSONObject("data");
            if (dataObject == null) {
                TipDialog.dismiss();
                return null;
            }

            // 提取更新信息
            String filePath = dataObject.optString("FilePath");
            String baseUrl = dataObject.optString("BaseUrl");
            // The download URL is plain concatenation. For example, BaseUrl "base/" and FilePath
            // "app.apk" give "base/app.apk", and a missing field adds an empty string.
            String downloadUrl = baseUrl + filePath;
            // A missing "Code" gives 0, which is never above 2460, so the response is reported as
            // already current.
            int versionCode = dataObject.optInt("Code");
            String versionName = dataObject.optString("Name");
            String updateLog = dataObject.optString("Log");
            String updateLogEn = dataObject.optString("LogEn");
            String updateContent = getUpdateContent(updateLog, updateLogEn);

            // 当前版本号
            int currentVersionCode = 2460;

            // 检测是否需要更新
            if (versionCode > currentVersionCode) {
                TipDialog.dismiss();
                // The entity is marked not ignorable, and the name gets a "v" prefix, so "2.4.7"
                // becomes "v2.4.7".
                return new UpdateEntity()
                        .setHasUpdate(true)
                        .setIsIgnorable(false)
                        .setVersionCode(versionCode)
                        .setVersionName("v" + versionName)
                        .setUpdateContent(updateContent)
                        .setDownloadUrl(downloadUrl);
            } else {
                // Switches to the UI thread to replace the loading tip with a 1000 ms warning tip
                // saying the app is current.
                runOnUiThread(() -> {
                    TipDialog.dismiss();
                    TipDialog.show(getString(R.string.mine_new_version), WaitDialog.TYPE.WARNING, 1000);
                });
                return null;
            }
        }

        @Override
        public boolean isAsyncParser() {
            // Returning false selects the one-argument parseJson. The callback variant below only
            // delegates to it.
            return false;
        }

        @Override
        public void parseJson(String json, IUpdateParseCallback callback) throws Exception {
            UpdateEntity updateEntity = parseJson(json);
            callback.onParseResult(updateEntity);
        }


        private String getUpdateContent(String updateLog, String updateLogEn) {
            // The Chinese log is used when LanguageManager reports Chinese, and the English log
            // otherwise. A missing field comes back as an empty string.
            if (LanguageManager.isChineseLang()) {
                return updateLog;
            } else {
                return updateLogEn;
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the default EventBus before it goes away.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // Only EVENT_MSG_LOGIN_SUCCESS is handled, and every other event value is ignored.
        switch (event.what) {
            case DeviceEvent.EVENT_MSG_LOGIN_SUCCESS:
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_USER_CHANGED));
                finish();
                break;
        }
    }
}
