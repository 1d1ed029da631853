/*
 * Settings screen that shows the signed-in user's name and avatar, the installed version, and
 * links to the privacy and user agreements, and checks for app updates. initView wires the title
 * bar, the click targets and the version label, then registers with the default EventBus;
 * onDestroy unregisters it. initData reads the stored login from MMKV to fill the header and
 * starts an XUpdate check. CustomUpdateParser turns that check's JSON reply into an update that
 * cannot be ignored, or into null when there is none. A login-success DeviceEvent refreshes the
 * header from MMKV again.
 */
package com.cynevan.musicbox.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.view.SettingBar;
import com.xuexiang.xupdate.XUpdate;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.listener.IUpdateParseCallback;
import com.xuexiang.xupdate.proxy.IUpdateParser;
import com.xuexiang.xupdate.utils.UpdateUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * @description: App设置界面
 */
public class AppSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Right-hand text shows the installed version as v<name>_<code>, e.g. v1.3.2_20.
     */
    private SettingBar sbVersion;
    private TextView nicknameTxtView;
    private ImageView mUserAvatarImgView;
    /**
     * Reloaded from MMKV key login_user each time it is used, so it follows the stored login
     * instead of caching it; null means signed out.
     */
    private UserRes mLoginedUser;

    @Override
    public void initView() {
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });
        nicknameTxtView = findViewById(R.id.tv_username);
        mUserAvatarImgView = findViewById(R.id.user_head_iv);
        findViewById(R.id.view_login).setOnClickListener(this);
        findViewById(R.id.sb_privacy_protocol).setOnClickListener(this);
        findViewById(R.id.sb_user_protocol).setOnClickListener(this);
        findViewById(R.id.sb_app_share).setOnClickListener(this);
        findViewById(R.id.sb_app_version).setOnClickListener(this);
        sbVersion = findViewById(R.id.sb_app_version);
        sbVersion.setRightText("v" + UpdateUtils.getVersionName(this) + "_" + UpdateUtils.getVersionCode(this));
        // Paired with unregister in onDestroy; onDeviceEvent only receives events between the two
        // calls.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initData() {
        // Uses the views found in initView, so it needs initView to have run first.
        updateLoginStatus();
        // Checks once when the screen opens; tapping the version row runs the check again.
        checkNewVersion();
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_appsetting;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_login:
                doLogin();
                break;
            case R.id.sb_privacy_protocol:
                gotoNewUI(PrivacyProtocolActivity.class, false);
                break;
            case R.id.sb_user_protocol:
                gotoNewUI(UserProtocolActivity.class, false);
                break;
            case R.id.sb_app_version:
                checkNewVersion();
                break;
            default:
                break;
        }
    }

    //检查新版本
    private void checkNewVersion() {
        // The query ends in the local version code; XUpdate fetches it and hands the reply text to
        // CustomUpdateParser.
        String updateUrl = "https://melnemex.example/api/appver/version/" + UpdateUtils.getVersionCode(this);
        LogUtil.d("updateUrl=" + updateUrl);
        XUpdate.newBuild(this)
                .updateUrl(updateUrl)
                .updateParser(new CustomUpdateParser())
                .update();
    }

    /**
     * Builds an UpdateEntity from the server reply, or returns null when code is non-zero, data is
     * missing or the server version is not newer.
     */
    private class CustomUpdateParser implements IUpdateParser {


        @Override
        public UpdateEntity parseJson(String json) throws Exception {
            LogUtil.d("parseJson 1: " + json);
            JSONObject jObj = new JSONObject(json);
            // optInt yields 0 when code is absent, so a reply without it counts as success.
            int statusCode = jObj.optInt("code");
            if (statusCode != 0) {
                LogUtil.e("版本检查出错，返回代码: " + statusCode);
                return null; // 版本信息获取失败，禁止更新
            }
            JSONObject dataObj = jObj.optJSONObject("data");
            if (dataObj == null) {
                LogUtil.e("版本检查出错，data 字段为空");
                return null; // 没有版本信息，禁止更新
            }

            // 网络服务器上存放的新版本安装包的下载地址
            String filePath = dataObj.optString("FilePath");
            // Joined with no separator, so BaseUrl must end exactly where FilePath begins.
            String downUrl = dataObj.optString("BaseUrl") + filePath;

            // 新版本编码
            int updateVersionCode = dataObj.optInt("Code");
            // 新版本的版本名，比如说: 1.3.2
            String updateVersionName = dataObj.optString("Name");
            // 新版本的更新说明
            String updateLogCn = dataObj.optString("Log");
            String updateLogEn = dataObj.optString("LogEn");
            String updateLog = getUpdateContent(updateLogCn, updateLogEn);
            // The server's name and code are compared against the installed package's name and
            // code.
            boolean isNewer = shouldUpgrade(updateVersionName, updateVersionCode,
                    UpdateUtils.getVersionName(AppSettingActivity.this), UpdateUtils.getVersionCode(AppSettingActivity.this));
            if (isNewer) {
                // 有新版，不可忽略
                return new UpdateEntity()
                        .setHasUpdate(true) // 是否有更新
                        .setIsIgnorable(false) //设置是否显示忽略此版本的选项
                        .setVersionCode(updateVersionCode) // 设置新版本的对应编码
                        .setVersionName("v" + updateVersionName + "_" + updateVersionCode) // 设置新版本的对应于versionCode的版本号
                        .setUpdateContent(updateLog) // 设置新版本的更新说明
                        .setDownloadUrl(downUrl); // 设置新版本文件的下载地址
            } else {
                // 无新版本，则不显示版本更新提示
                LogUtil.d("当前已经是最新版本!");
                return null;
            }
        }

        // 先逐段比较版本名，相同时再比较版本编码
        private boolean shouldUpgrade(String newVerName, int newVerCode, String localVerName, int localVerCode) {
            // Segments are compared as integers and missing ones count as 0: new 1.3.2 against
            // local 1.3 compares 1=1, 3=3, then 2>0, so it returns true. A segment that is not a
            // number makes parseInt throw NumberFormatException out of parseJson.
            String[] parts1 = newVerName.split("\\.");
            String[] parts2 = localVerName.split("\\.");
            int maxLength = Math.max(parts1.length, parts2.length);
            for (int i = 0; i < maxLength; i++) {
                int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
                int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
                if (num1 > num2) {
                    return true;
                } else if (num1 < num2) {
                    return false;
                }
            }
            // Only reached when every segment matches: 1.3.2 with code 21 against 1.3.2 with code
            // 20 gives true, and equal codes give false.
            if (newVerCode > localVerCode) {
                return true;
            } else {
                return false;
            }
        }

        private String getUpdateContent(String cnLog, String enLog) {
            // Only a zh default language picks the Chinese log; every other language gets LogEn.
            String curLang = Locale.getDefault().getLanguage();
            if ("zh".equals(curLang)) {
                return cnLog;
            } else {
                return enLog;
            }
        }

        @Override
        public void parseJson(String json, IUpdateParseCallback callback) throws Exception {
            LogUtil.d("parseJson 2: " + json);
            JSONObject jObj = new JSONObject(json);
            int statusCode = jObj.optInt("code");
            if (statusCode != 0) {
                // Same checks and result as the returning parseJson, but the entity, or null for
                // no update, is delivered through the callback.
                callback.onParseResult(null);
                return; // 版本信息获取失败，禁止更新
            }
            JSONObject dataObj = jObj.optJSONObject("data");
            if (dataObj == null) {
                callback.onParseResult(null);
                return; // 没有版本信息，禁止更新
            }
            // 网络服务器上存放的新版本安装包的下载地址
            String filePath = dataObj.optString("FilePath");
            String downUrl = dataObj.optString("BaseUrl") + filePath;

            // 新版本编码
            int updateVersionCode = dataObj.optInt("Code");
            // 新版本的版本名，比如说: 1.3.2
            String updateVersionName = dataObj.optString("Name");
            // 新版本的更新说明
            String updateLogCn = dataObj.optString("Log");
            String updateLogEn = dataObj.optString("LogEn");
            String updateLog = getUpdateContent(updateLogCn, updateLogEn);
            boolean isNewer = shouldUpgrade(updateVersionName, updateVersionCode,
                    UpdateUtils.getVersionName(AppSettingActivity.this), UpdateUtils.getVersionCode(AppSettingActivity.this));
            if (isNewer) {
                // 有新版，不可忽略
                UpdateEntity updateEntity = new UpdateEntity()
                        .setHasUpdate(true) // 是否有更新
                        .setIsIgnorable(false) //设置是否显示忽略此版本的选项
                        .setVersionCode(updateVersionCode) // 设置新版本的对应编码
                        .setVersionName("v" + updateVersionName + "_" + updateVersionCode) // 设置新版本的对应于versionCode的版本号
                        .setUpdateContent(updateLog) // 设置新版本的更新说明
                        .setDownloadUrl(downUrl); // 设置新版本文件的下载地址
                callback.onParseResult(updateEntity);
            } else {
                // 无新版本，则不显示版本更新提示
                callback.onParseResult(null);
            }
        }

        @Override
        public boolean isAsyncParser() {
            // false tells XUpdate to use the returning parseJson instead of the callback form.
            return false;
        }
    }

    //登录系统
    private void doLogin() {
        // Signed out: the label resets and LoginActivity opens, and the header refreshes later
        // when EVENT_MSG_LOGIN_SUCCESS arrives. Signed in: the account screen opens.
        mLoginedUser = MMKV.defaultMMKV().decodeParcelable("login_user", UserRes.class);
        if (mLoginedUser == null) {
            nicknameTxtView.setText(getString(R.string.login));
            LoginActivity.start(this);
        } else {
            gotoNewUI(UserAccountActivity.class, false);
        }
    }

    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // Other event kinds are ignored.
        if (event.what == DeviceEvent.EVENT_MSG_LOGIN_SUCCESS) {
            updateLoginStatus();
        }
    }

    //更新界面上的登录状态
    private void updateLoginStatus() {
        mLoginedUser = MMKV.defaultMMKV().decodeParcelable("login_user", UserRes.class);
        if (mLoginedUser == null) {
            nicknameTxtView.setText(getString(R.string.login));
        } else {
            LogUtil.d("用户登录成功：" + mLoginedUser.getAvatar());
            String nickname = mLoginedUser.getNickname();
            // Falls back to the account name when no nickname is set.
            if (TextUtils.isEmpty(nickname)) {
                //显示用户登录帐号
                nickname = mLoginedUser.getUsername();
            }
            nicknameTxtView.setText(nickname);
            // Only a non-blank avatar URL is loaded; otherwise, and when signed out, the image
            // view keeps what it already shows.
            if (mLoginedUser.getAvatar() != null && mLoginedUser.getAvatar().trim().length() > 0) {
                Glide.with(this).load(mLoginedUser.getAvatar()).into(mUserAvatarImgView);
            }
        }
    }
}
