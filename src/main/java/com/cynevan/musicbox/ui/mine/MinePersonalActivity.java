/*
 * Shows and edits the signed-in user's profile (avatar, nickname, sex, birthday and province/city)
 * and offers sign-out and account deletion. initView builds the title bar, the avatar and the rows
 * from the user cached by UserManager. Each picker or dialog reports a value that
 * savePersonalInformation or savePersonalArea turns into a field map for
 * submitPersonalInformation. On a code-0 reply, that method writes the value into the cached user,
 * saves it and posts EVENT_USER_INFORMATION_SAVE; onDeviceEvent receives that event and calls
 * updataInformation to redraw the rows. Avatar uploads take their own path through saveAvatar but
 * end by posting the same event.
 */
package com.cynevan.musicbox.ui.mine;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.gzuliyujiang.wheelpicker.AddressPicker;
import com.github.gzuliyujiang.wheelpicker.DatePicker;
import com.github.gzuliyujiang.wheelpicker.SexPicker;
import com.github.gzuliyujiang.wheelpicker.contract.OnAddressPickedListener;
import com.github.gzuliyujiang.wheelpicker.contract.OnDatePickedListener;
import com.github.gzuliyujiang.wheelpicker.contract.OnLinkageSelectedListener;
import com.github.gzuliyujiang.wheelpicker.contract.OnOptionPickedListener;
import com.github.gzuliyujiang.wheelpicker.contract.OnOptionSelectedListener;
import com.github.gzuliyujiang.wheelpicker.entity.CityEntity;
import com.github.gzuliyujiang.wheelpicker.entity.CountyEntity;
import com.github.gzuliyujiang.wheelpicker.entity.DateEntity;
import com.github.gzuliyujiang.wheelpicker.entity.ProvinceEntity;
import com.github.gzuliyujiang.wheelpicker.entity.SexEntity;
import com.github.gzuliyujiang.wheelpicker.impl.UnitDateFormatter;
import com.github.gzuliyujiang.wheelpicker.widget.DateWheelLayout;
import com.google.android.material.imageview.ShapeableImageView;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.kongzue.dialogx.dialogs.InputDialog;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnInputDialogButtonClickListener;
import com.kongzue.dialogx.util.TextInfo;
import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.base.view.PersonalInformationItem;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.UploadPictureRes;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.util.ImagePickerUtil;
import com.cynevan.musicbox.view.ProtocolDialog;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The activity is its own listener for the address, sex and date pickers, so the three pick
 * callbacks below are where confirmed picker values enter the save path.
 */
public class MinePersonalActivity extends BaseActivity implements OnAddressPickedListener, OnOptionPickedListener, OnDatePickedListener {

    /**
     * These rows are kept as fields because the pick callbacks and updataInformation rewrite their
     * right-hand text after setup.
     */
    private PersonalInformationItem sexItem, nickNameItem, emailItem, mobileItem, addressItem, birItem;
    private ShapeableImageView personalAvatar;
    /**
     * Held in a field so that its own listener callbacks can dismiss it.
     */
    private ProtocolDialog protocolDialog;
    private static final int REQUEST_IMAGE_PICK = 1;
    /**
     * Created in initView; its callback receives the picked image and passes it on to saveAvatar.
     */
    private ImagePickerUtil imagePickerUtil;

    @Override
    public int getLayoutID() {
        // The layout must contain the personal_list_section, personal_avatar, login_out and
        // un_register views that are looked up below.
        return R.layout.mine_personal_activity;
    }

    @Override
    public void initView() {
        // 初始化宿主组件
        final LinearLayout personalListSection = findViewById(R.id.personal_list_section);

        // Must pair with the unregister in onDestroy; while registered, onDeviceEvent receives the
        // save and login events that this class itself posts.
        EventBus.getDefault().register(this);

        // 初始化标题栏
        titleBar.setTitle(getString(R.string.mine_personal_title));
        // With the right icon cleared, only the back action remains, and onLeftClick turns it into
        // finish.
        titleBar.setRightIcon(null);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });
        // 初始化图片选择工具
        imagePickerUtil = ImagePickerUtil.fromActivity(this, (imageUri, imageFile) -> {
            // A null file only shows a toast; a non-null file goes to saveAvatar, which still
            // checks that the file exists before uploading.
            if (imageFile != null) {
                saveAvatar(imageUri, imageFile);
            } else {
                Toast.makeText(this, "未选择图片", Toast.LENGTH_SHORT).show();
            }
        });
        // 初始化个人头像组件
        personalAvatar = findViewById(R.id.personal_avatar);
        // 首次初始化头像
        loadAvatar();
        // Tapping the avatar offers gallery or camera; the picked result comes back through the
        // imagePickerUtil callback set above.
        personalAvatar.setOnClickListener(v -> showImageSourceDialog());
        // 初始化列表视图
        setupListSection(personalListSection);
    }
    /**
     * The confirm button starts the gallery and the cancel button starts the camera, so a
     * two-button message dialog serves as the source chooser; setCancelable lets the user close it
     * without picking.
     */
    private void showImageSourceDialog() {
        MessageDialog.show(getString(R.string.mine_picture_source), null)
                .setCancelable(true)
                .setOkButton(getString(R.string.mine_picture_gallery), (dialog, v) -> {
                    imagePickerUtil.pickFromGallery();
                    return false;
                })
                .setCancelButton(getString(R.string.mine_picture_camera), (dialog, v) -> {
                    imagePickerUtil.pickFromCamera();
                    return false;
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from delivering events to this destroyed activity and its
        // rows.
        EventBus.getDefault().unregister(this);
        // Releases the UMShareAPI instance tied to this activity once it is destroyed.
        UMShareAPI.get(this).release();
    }

    /**
     * Reads the cached user on every call; a null or empty avatar URL shows the local icon without
     * any Glide load, and Glide uses the same icon as the placeholder while a URL loads.
     */
    private void loadAvatar() {
        UserRes loginUser = UserManager.getInstance().getUser();
        String avatarUrl = loginUser.data.avatar;
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            Glide.with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.icon)
                    .transform(new RoundedCornersTransformation(getResources().getDimensionPixelSize(R.dimen.dp_40), 0))
                    .into(personalAvatar);
        } else {
            personalAvatar.setImageResource(R.drawable.icon);
        }
    }

    /**
     * Uploads the picked file and, on success, stores the returned URL as the cached user's avatar
     * and redisplays it; a missing file becomes a toast and no network call is made.
     */
    private void saveAvatar(Uri imageUri, File imageFile) {
        if (imageFile != null && imageFile.exists()) {
            CloudAPI.getInstance().uploadAppUserAvatar(
                    imageFile,
                    new OnCloudListener<UploadPictureRes>() {
                        @Override
                        public void onCloudResponse(UploadPictureRes data) {
                            // All three checks must pass before the URL is used; a code-0 reply
                            // with no data or no url takes the failure branch.
                            if (data.code == 0 && data.data != null && data.data.url != null) {
                                TipDialog.show(MinePersonalActivity.this, getString(R.string.mine_picture_upload_success), WaitDialog.TYPE.SUCCESS);
                                UserRes loginUser = UserManager.getInstance().getUser();
                                loginUser.data.avatar = data.data.url;
                                // The cached user was changed in place, and saving it before the
                                // event below is posted means updataInformation reads the new URL.
                                UserManager.getInstance().saveUser(loginUser);
                                Glide.with(MinePersonalActivity.this)
                                        .load(loginUser.data.avatar)
                                        .placeholder(R.drawable.icon)
                                        .error(R.drawable.icon)
                                        .into(personalAvatar);
                                // 203：用户信息已更新
                                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_USER_INFORMATION_SAVE));
                            } else {
                                // When the reply has no msg, the failure text stands in for it, so
                                // the tip shows that text twice; otherwise the tip is the failure
                                // text followed by the server message.
                                String msg = data.msg != null ? data.msg : getString(R.string.mine_picture_upload_failed);
                                TipDialog.show(MinePersonalActivity.this, getString(R.string.mine_picture_upload_failed) + msg, WaitDialog.TYPE.ERROR);
                            }

                        }
                        @Override
                        public void onCloudError(int code, String msg) {
                            String errorMsg = msg != null ? msg : getString(R.string.mine_picture_upload_failed);
                            TipDialog.show(MinePersonalActivity.this, getString(R.string.mine_picture_upload_failed) + errorMsg, WaitDialog.TYPE.ERROR);
                            // The log line records the raw msg and code after the tip is shown.
                            LogUtil.d("头像上传失败，code=" + code + ", msg=" + msg);
                        }
                    }
            );
        } else {
            Toast.makeText(this, getString(R.string.mine_picture_upload_no), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the rows in display order (nickname, account, ID, sex, birthday, address) from one
     * snapshot of the cached user, then wires the sign-out and delete-account buttons. Later
     * changes reach the rows through the pick callbacks and updataInformation; the rows are not
     * rebuilt.
     */
    private void setupListSection(LinearLayout personalListSection) {
        final UserRes loginUser = UserManager.getInstance().getUser();
        LogUtil.d(" ----- userInfo:" + loginUser.data.toString());
        // 列表子项：昵称
        nickNameItem = new PersonalInformationItem(this);
        nickNameItem.setLeftText(getString(R.string.mine_personal_nick));
        String nickname = loginUser.data.nickname;
        nickNameItem.setRightText(nickname);
        personalListSection.addView(nickNameItem);
        // The dialog re-reads the cached user at click time, so it starts from the latest saved
        // nickname rather than the one captured when the row was built.
        nickNameItem.setOnClickListener(v -> {
            // 弹窗默认显示当前昵称，未设置时使用默认昵称
            UserRes userInfo = UserManager.getInstance().getUser();
            String currentNickname = userInfo.data.nickname;
            if (currentNickname == null || currentNickname.isEmpty()) {
                currentNickname = "walk play";
            }
            new InputDialog(
                    "修改昵称",
                    "请输入昵称（2-12字符）",
                    "修改",
                    "取消",
                    currentNickname
            ).setOkButton(new OnInputDialogButtonClickListener<InputDialog>() {
                        @Override
                        public boolean onClick(InputDialog baseDialog, View v, String inputStr) {
                            // Action 1 sends the input as the nickName field; once the server
                            // accepts it, the input becomes the cached nickname.
                            savePersonalInformation(inputStr, 1);
                            baseDialog.dismiss();
                            return true;
                        }
                    }).show();
        });
        // 列表子项：账号
        final PersonalInformationItem accountItem = new PersonalInformationItem(this);
        accountItem.setLeftText(getString(R.string.mine_personal_account));
        // The account row shows the nickname field and has no right image, so it is display-only.
        accountItem.setRightText(loginUser.data.nickname);
        accountItem.setRightImage(null);
        personalListSection.addView(accountItem);

        // 列表子项：ID号
        final PersonalInformationItem idNumberItem = new PersonalInformationItem(this);
        idNumberItem.setLeftText(getString(R.string.mine_personal_id));
        idNumberItem.setRightImage(null);
        // String.valueOf turns the userId into text for display.
        idNumberItem.setRightText(String.valueOf(loginUser.data.userId));
        personalListSection.addView(idNumberItem);

        // 列表子项：性别
        sexItem = new PersonalInformationItem(this);
        sexItem.setLeftText(getString(R.string.mine_personal_sex));
        // Sex codes map "0" to secrecy, "1" to male and "2" to female; null or any other value
        // also shows secrecy. updataInformation repeats this mapping, so both places must change
        // together.
        if (Objects.equals(loginUser.data.sex, "0")){
            sexItem.setRightText(getString(R.string.mine_information_secrecy));
        } else if (Objects.equals(UserManager.getInstance().getUser().data.sex, "1")){
            sexItem.setRightText(getString(R.string.mine_information_male));
        } else if (Objects.equals(UserManager.getInstance().getUser().data.sex, "2")){
            sexItem.setRightText(getString(R.string.mine_information_female));
        }else {
            sexItem.setRightText(getString(R.string.mine_information_secrecy));
        }
        personalListSection.addView(sexItem);
        sexItem.setOnClickListener(v -> {
            SexPicker picker = new SexPicker(this);
            picker.setBodyWidth(140);
            // Secrecy is included and set as the default, so the wheel opens on it whatever sex is
            // stored.
            picker.setIncludeSecrecy(true);
            picker.setDefaultValue(getString(R.string.mine_information_secrecy));
            // The confirmed SexEntity reaches onOptionPicked, which submits its id.
            picker.setOnOptionPickedListener(this);
            // The title and the row text change on every scroll, before any pick is confirmed.
            // Only onOptionPicked saves, and closing the picker restores the row from the cached user.
            picker.setOnDismissListener(dialog -> updataInformation());
            picker.getWheelLayout().setOnOptionSelectedListener(new OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(int position, Object item) {
                    picker.getTitleView().setText(picker.getWheelView().formatItem(position));
                    sexItem.setRightText(picker.getWheelView().formatItem(position));
                }
            });
            picker.show();
        });

        // 列表子项：生日
        birItem = new PersonalInformationItem(this);
        birItem.setLeftText(getString(R.string.mine_personal_birthday));
            String birthday = loginUser.data.birthday;
            // A null birthday and the literal "未设置" both show the not-set text; any other stored
            // string is shown as it is.
            if (Objects.equals(birthday, "未设置") || birthday == null){
                birItem.setRightText(getString(R.string.birthday_not_set));
            } else {
                birItem.setRightText(loginUser.data.birthday);
            }
        personalListSection.addView(birItem);
        birItem.setOnClickListener(v -> {
            // 第三方日期选择组件
            DatePicker picker = new DatePicker(this);
            DateWheelLayout wheelLayout = picker.getWheelLayout();
            // 年月日模式
            wheelLayout.setDateMode(0);
            // Selectable dates run from 1 January 1949 to 31 December 2050, and today is the
            // starting selection.
            wheelLayout.setRange(DateEntity.target(1949, 1, 1), DateEntity.target(2050, 12, 31), DateEntity.today());
            wheelLayout.setDateFormatter(new UnitDateFormatter());
            //设置选中区域幕布可见
            wheelLayout.setCurtainEnabled(true);
            //设置指示线可见
            wheelLayout.setIndicatorEnabled(true);
            //指示线的厚度
            wheelLayout.setIndicatorSize(2 * getResources().getDisplayMetrics().density);//dp
            //文字大小
            wheelLayout.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);//sp
            //圆角
            wheelLayout.setCurtainRadius(8 * getResources().getDisplayMetrics().density);//dp
            // The confirmed date goes to onDatePicked, which updates the row and submits the
            // value.
            picker.setOnDatePickedListener(MinePersonalActivity.this);
            // Keeps the lower wheels' positions when a higher wheel changes instead of resetting
            // them.
            wheelLayout.setResetWhenLinkage(false);
            picker.show();
        });

        // 列表子项：地址
        addressItem = new PersonalInformationItem(this);
        addressItem.setLeftText(getString(R.string.mine_personal_address));
        String cityAndProvince = "";
        // Province and city are joined only when both are set; province "A" and city "B" give
        // "AB". A non-empty join then gives way to the stored address if there is one, while an
        // empty join or "未设置" shows the not-set text.
        if (loginUser.data.province != null && loginUser.data.city != null) {
            cityAndProvince = loginUser.data.province + loginUser.data.city;
        }
        if (cityAndProvince.isEmpty() || Objects.equals(cityAndProvince, "未设置")){
            cityAndProvince = getString(R.string.birthday_not_set);
        }else {
            if (loginUser.data.address!= null){
                cityAndProvince = loginUser.data.address;
            }
        }
        addressItem.setRightText(cityAndProvince);
        addressItem.setRightText(cityAndProvince);
        personalListSection.addView(addressItem);
        addressItem.setOnClickListener(v -> {
            AddressPicker picker = new AddressPicker(this);
            // 省市模式
            picker.setAddressMode(1);
            // The wheel opens on the fixed province and city given here, not on the user's stored
            // area.
            picker.setDefaultValue("广东省", "深圳市", "");
            picker.setOnAddressPickedListener(MinePersonalActivity.this);
            // Each wheel change rewrites the picker title with the three formatted selections
            // joined together, so the title previews the choice before it is confirmed.
            picker.getWheelLayout().setOnLinkageSelectedListener(new OnLinkageSelectedListener() {
                @Override
                public void onLinkageSelected(Object first, Object second, Object third) {
                    picker.getTitleView().setText(String.format("%s%s%s",
                            picker.getFirstWheelView().formatItem(first),
                            picker.getSecondWheelView().formatItem(second),
                            picker.getThirdWheelView().formatItem(third)));
                }
            });
            picker.show();
        });
        // 退出登录
        Button loginOutBut = findViewById(R.id.login_out);
        // The sign-out and delete-account buttons come from the activity layout, not from the row
        // list.
        loginOutBut.setOnClickListener(v -> signOut());
        // 注销用户
        Button unRegisterUser = findViewById(R.id.un_register);
        unRegisterUser.setOnClickListener(v -> unRegisterUser());

    }
    @Override
    public void onAddressPicked(ProvinceEntity province, CityEntity city, CountyEntity county) {
        // Only the province and city names are used and the county is ignored. The row text
        // changes at once, before the server replies, and savePersonalArea submits both names with
        // action 6.
        addressItem.setRightText(province.getName() + city.getName());
        savePersonalArea(province.getName(), city.getName(), 6);
    }
    // 性别数据回调
    @Override
    public void onOptionPicked(int position, Object item) {
        // The item is cast to SexEntity; its id string is what gets submitted and, on success,
        // cached as the sex value.
        SexEntity data = (SexEntity) item;
        data.getName();
        savePersonalInformation(data.getId(), 5);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onDatePicked(int year, int month, int day) {
        // The parts are joined without zero padding, so 7 March 2000 becomes "2000-3-7"; that
        // string is shown at once and submitted with action 2.
        String date = year + "-" + month + "-" + day;
        birItem.setRightText(date);
        savePersonalInformation(date, 2);
    }

    // action：1 昵称，2 生日，3 年龄，4 头像，5 性别
    public void savePersonalInformation(String value, int action) {
        Map<String, Object> fields = new HashMap<>();
        // Action 6 and any code outside 1 to 5 add nothing here, so an empty map would be
        // submitted; area changes go through savePersonalArea instead.
        switch (action) {
            case 1:
                fields.put("nickName", value);
                break;
            case 2:
                fields.put("birthday", value);
                break;
            case 3:
                fields.put("age", value);
                break;
            case 4:
                fields.put("avatar", value);
                break;
            case 5:
                fields.put("sex", value);
                break;
        }
        // The raw value travels on as msg so that submitPersonalInformation can copy it into the
        // cached user after the server accepts it.
        submitPersonalInformation(fields, action, value);
    }

    /**
     * Sends province and city as separate fields but passes their concatenation as the value, so
     * on success the cached address becomes, for example, "AB" for province "A" and city "B". The
     * cached province and city fields are not touched.
     */
    public void savePersonalArea(String province, String city, int action) {
        Map<String, Object> addressMap = new HashMap<>();
        addressMap.put("province", province);
        addressMap.put("city", city);
        submitPersonalInformation(addressMap, action, province + city);
    }

    @Subscribe()
    public void onDeviceEvent(DeviceEvent deviceEvent) {
        // 用户信息更新（203）或清除（200）事件
        if (deviceEvent.what == DeviceEvent.EVENT_USER_INFORMATION_SAVE) {
            this.updataInformation();
        } else if (deviceEvent.what == DeviceEvent.EVENT_MSG_LOGIN_SUCCESS) {
            this.updataInformation();
        }
    }
    /**
     * Re-reads the cached user and rewrites the sex, nickname, email, phone and address rows. It
     * runs after every accepted edit and when the sex picker closes, so the rows show what was
     * saved rather than what was scrolled.
     */
    public void updataInformation() {
        UserRes loginUser = UserManager.getInstance().getUser();
        if (Objects.equals(loginUser.data.sex, "0")){
            sexItem.setRightText(getString(R.string.mine_information_secrecy));
        } else if (Objects.equals(UserManager.getInstance().getUser().data.sex, "1")){
            sexItem.setRightText(getString(R.string.mine_information_male));
        } else if (Objects.equals(UserManager.getInstance().getUser().data.sex, "2")){
            sexItem.setRightText(getString(R.string.mine_information_female));
        }else {
            sexItem.setRightText(getString(R.string.mine_information_secrecy));
        }
        nickNameItem.setRightText(loginUser.data.nickname);
        // 邮箱和手机号子项未在列表中创建
        if (emailItem != null) {
            emailItem.setRightText(loginUser.data.email);
        }
        if (mobileItem != null) {
            mobileItem.setRightText(loginUser.data.phoneNo);
        }
        // This row shows the address field, else the joined province and city, else the not-set text.
        String address = loginUser.data.address;
        if (address == null) {
            // With address null, province "A" and city "B" give "AB", while a null part gives ""
            // and so the not-set text; unlike setupListSection, a stored address wins here even
            // when province or city is null.
            address = loginUser.data.province != null && loginUser.data.city != null ? loginUser.data.province + loginUser.data.city : "";
        }
        if (address.isEmpty() || Objects.equals(address, "未设置")) {
            address = getString(R.string.birthday_not_set);
        }
        addressItem.setRightText(address);
    }
    // 退出登陆
    private void signOut() {
        String message = getString(R.string.login_out_message);
        MessageDialog.show(getString(R.string.login_out_title),message, getString(R.string.login_out_sure),getString(R.string.alert_cancel))
                .setCancelTextInfo(new TextInfo().setFontColor(getColor(R.color.login_privacy_color)).setBold(true))
                .setOkTextInfo(new TextInfo().setFontColor(getColor(R.color.black10)).setBold(true))
                .setOkButton((baseDialog, v) -> {
                    MMKV.defaultMMKV().remove("login_user");
                    // With the default posting thread mode, this activity's own onDeviceEvent runs
                    // during this post, before finish is called.
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));
                    finish();
                    return false;
                });
    }
    // 注销用户
    private void unRegisterUser() {
        // 首先检验用户有没有登陆
        if (UserManager.getInstance().isUserLoggedIn()) {
            // 弹出确认框
            String userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
            // Only a logged-in user reaches the confirmation dialog; the id comes from CloudAPI's
            // logged-in user id, not from the cached profile.
            doDeleteAccount(userid);
        } else {
            // Without a login, a warning tip shows for 1000 ms and no request is sent.
            TipDialog.show("您尚未登录，无法注销账号", WaitDialog.TYPE.WARNING, 1000L);
        }
    }
    /**
     * onAgree only closes the dialog, while onDisagree sends the delete request; the two link
     * callbacks open the user agreement and privacy screens and leave the dialog open.
     */
    private void doDeleteAccount(String userid) {
        protocolDialog = new ProtocolDialog(this, getString(R.string.device_factory_reset_tips),getString(R.string.delete_account_content),getString(R.string.device_factory_reset_no), getString(R.string.device_factory_reset_yes),new ProtocolDialog.ProtocolDialogListener() {
            @Override
            public void onAgree() {
                protocolDialog.dismiss();
            }

            @Override
            public void onDisagree() {
                // The dialog is dismissed right after the request starts, so the reply is reported
                // through showTips and not inside the dialog.
                CloudAPI.getInstance().deleteAccount(userid, "注销账号", new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes data) {
                        // A response with code 0 clears the stored login, posts 200 and
                        // finishes. This work is wrapped in runOnUiThread because it touches the
                        // UI.
                        runOnUiThread(() -> {
                            // The server message is shown whether or not the deletion succeeded; a
                            // non-zero code stops here and leaves the stored login in place.
                            showTips(data.msg);
                            if (data.code != 0) {
                                return;
                            }
                            MMKV.defaultMMKV().remove("login_user");
                            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));
                            finish();
                        });
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        // A transport error shows its message and leaves the stored login in
                        // place.
                        showTips(msg);
                    }
                });
                protocolDialog.dismiss();
            }

            @Override
            public void onUserAgreementClick() {
                Intent intent = new Intent(MinePersonalActivity.this, UserProtocolActivity.class);
                startActivity(intent);
            }

            @Override
            public void onPrivacyPolicyClick() {
                Intent intent = new Intent(MinePersonalActivity.this, PrivacyProtocolActivity.class);
                startActivity(intent);
            }
        });
        protocolDialog.show();

    }

    /**
     * Sends the field map. On code 0, the action number chooses which cached-user field receives
     * msg (6 means address), then the user is saved, EVENT_USER_INFORMATION_SAVE is posted so
     * updataInformation refreshes the rows, and a success tip appears. A non-zero code or a
     * transport error only shows a failure tip and leaves the cached user unchanged, though a pick
     * callback may already have changed the row text.
     */
    void submitPersonalInformation(Map<String, Object> submitMap, final int action, final String msg) {
        CloudAPI.getInstance().savePersonalInformation(submitMap, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes data) {
                if (data.code == 0) {
                    UserRes loginUser = UserManager.getInstance().getUser();
                    // An action outside 1 to 6 changes no field, but the user is still saved and
                    // the event still posted.
                    switch (action) {
                        case 1:
                            loginUser.data.nickname = msg;
                            break;
                        case 2:
                            loginUser.data.birthday = msg;
                            break;
                        case 3:
                            loginUser.data.age = msg;
                            break;
                        case 4:
                            loginUser.data.avatar = msg;
                            break;
                        case 5:
                            loginUser.data.sex = msg;
                            break;
                        case 6:
                            loginUser.data.address = msg;
                            break;
                    }
                    UserManager.getInstance().saveUser(loginUser);
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_USER_INFORMATION_SAVE));
                    TipDialog.show(getString(R.string.mine_information_edit_success), WaitDialog.TYPE.SUCCESS);
                } else {
                    TipDialog.show(getString(R.string.mine_information_edit_failed) + data.msg, WaitDialog.TYPE.ERROR);
                }
            }

            @Override
            public void onCloudError(int code, String error_message) {
                // The transport error text is appended to the failure message.
                TipDialog.show(getString(R.string.mine_information_edit_failed) + error_message, WaitDialog.TYPE.ERROR);
            }
        });

    }

}
