/*
 * Shows the connected device's product details and firmware version, and routes the user to the
 * EQ, mic, OTA and factory-reset actions. initData registers with EventBus and opens the device
 * through AppManager, and onDestroy unregisters and releases it, so the two stay paired. Device
 * events reach onDeviceEvent, which fills or clears the info rows. On connect, the product is
 * looked up locally by vid/pid and, unless an OTA is running, the firmware version is read into
 * deviceVersion, which the version row hands to the OTA screen. After a login event, the cloud
 * product list is merged into the local database and into the supported-device list.
 */
package com.cynevan.musicbox.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.cynevan.musicbox.App;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.Product;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.ProductListRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.OtaManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.MBDevice;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.cb.MBDataCallbackImpl;
import com.cynevan.musicbox.ui.device.USBOtaActivity;
import com.cynevan.musicbox.view.MSettingBar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own click listener for the settings rows; every click goes through onClick's
 * authorization and login checks.
 */
public class DeviceHomeActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Info rows whose right-hand text is filled on connect and cleared on detach or a failed
     * connect.
     */
    private MSettingBar sbManufacture, sbModel, sbProductBrand, sbProductName, sbVersion;
    private ImageView mProductIconImgView;

    @Override
    public int getLayoutID() {
        return R.layout.activity_devicehome;
    }

    @Override
    public void initView() {
        // The left title button opens AppSettingActivity instead of finishing this screen.
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                gotoNewUI(AppSettingActivity.class, false);
            }
        });

        findViewById(R.id.sb_eq_setting).setOnClickListener(this);
        findViewById(R.id.sb_mic_setting).setOnClickListener(this);
        findViewById(R.id.sb_reset_default).setOnClickListener(this);
        sbManufacture = findViewById(R.id.sb_manufacture);
        sbModel = findViewById(R.id.sb_model);
        sbVersion = findViewById(R.id.sb_version);
        sbProductName = findViewById(R.id.sb_product_name);
        sbProductBrand = findViewById(R.id.sb_product_brand);
        mProductIconImgView = findViewById(R.id.product_icon_iv);

        // Of the info rows, only the version row is clickable; it leads to the USB OTA screen.
        sbVersion.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initData; leaving it out would keep delivering events to
        // a destroyed activity.
        EventBus.getDefault().unregister(this);
        // Releases the device opened in initData.
        AppManager.getInstance().releaseDevice();
    }

    @Override
    public void initData() {
        EventBus.getDefault().register(this);
        AppManager.getInstance().init(this, false);
        // Opening the device causes the connect, failure or permission events that onDeviceEvent
        // handles.
        AppManager.getInstance().openDevice();
    }

    private void doLogin() {
        CloudAPI.getInstance().isLogined();
    }

    /**
     * Firmware version text read from the device. It stays null until a read succeeds and is reset
     * to null on detach or a failed connect. It is written from the device callback, not from the
     * UI thread.
     */
    private String deviceVersion;

    @Override
    public void onClick(View v) {
        // Every click is refused with a tip unless deviceAuthorizationState equals 1, so no action
        // runs for an unrecognised device.
        if (deviceAuthorizationState != 1) {
            showErrorClickTips();
            return;
        }

        switch (v.getId()) {
            case R.id.sb_version:
                // Each action needs a logged-in cloud user; otherwise the login screen opens
                // instead.
                if (CloudAPI.getInstance().isLogined()) {
                    // The OTA screen needs the current version as "lastVersion", so if the
                    // firmware read has not finished yet, the click only logs.
                    if (deviceVersion != null) {
                        Intent intent = new Intent(this, USBOtaActivity.class);
                        intent.putExtra("lastVersion", deviceVersion);
                        startActivity(intent);
                    } else {
                        LogUtil.e("Device version is not available.");
                    }
                } else {
                    LoginActivity.start(this);
                }
                break;
            case R.id.sb_eq_setting:
                if (CloudAPI.getInstance().isLogined()) {
                    gotoNewUI(EQSettingActivity.class, false);
                } else {
                    LoginActivity.start(this);
                }
                break;

            case R.id.sb_mic_setting:
                if (CloudAPI.getInstance().isLogined()) {
                    gotoNewUI(MicSettingActivity.class, false);
                } else {
                    LoginActivity.start(this);
                }
                break;

            case R.id.sb_reset_default:
                if (CloudAPI.getInstance().isLogined()) {
                    // 弹出Dialog进行二次确认
                    showResetConfirmationDialog();
                } else {
                    LoginActivity.start(this);
                }
                break;
        }
    }

    /**
     * Asks for confirmation before the factory reset. Returning false from the OK handler lets the
     * dialog close after it starts the reset; Cancel just closes it.
     */
    private void showResetConfirmationDialog() {
        MessageDialog.build()
                .setTitle(getString(R.string.device_factory_reset_tips))
                .setMessage(getString(R.string.device_factory_reset))
                .setOkButton(getString(R.string.device_factory_reset_yes), new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog baseDialog, View v) {
                        doResetToDefault();
                        return false;
                    }
                })
                .setCancelButton(getString(R.string.device_factory_reset_no))
                .show();
    }

    /**
     * Shows a wait dialog while AppManager resets the EQ. On completion, the selected EQ for the
     * current user is also reset; either outcome replaces the wait dialog with a success or error
     * tip.
     */
    private void doResetToDefault() {
        // 发送Reset默认设置的信号到设备
        WaitDialog.show(getString(R.string.please_wait));
        AppManager.getInstance().resetEQ2Default(new AppManager.OnResetCompleteListener() {
            @Override
            public void onComplete() {
                // getUser() is reached only after onClick has confirmed a login.
                String userId = String.valueOf(UserManager.getInstance().getUser().getUserId());
                AppManager.getInstance().resetSelectedEqToDefault(userId);
                WaitDialog.dismiss();
                // 提示执行成功
                TipDialog.show(getString(R.string.reset_default_success), WaitDialog.TYPE.SUCCESS);
            }

            @Override
            public void onError() {
                WaitDialog.dismiss();
                // 提示执行失败
                TipDialog.show(getString(R.string.reset_default_failed), WaitDialog.TYPE.ERROR);
            }
        });
    }

    /**
     * Handles device and account events. Tips and row updates are called directly here, so this
     * code relies on events arriving on the UI thread.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_NO_PERMISSION:
                showDeviceNoPermissionTips();
                break;

            case DeviceEvent.EVENT_DEVICE_DETACHED:
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED:
                showDeviceNotConnectedTips();
                // Clears every info row and deviceVersion so a later version click cannot use
                // stale data from the detached device.
                sbManufacture.setRightText("");
                sbModel.setRightText("");
                sbVersion.setRightText("");
                deviceVersion = null;
                sbProductBrand.setRightText("");
                sbProductName.setRightText("");
                // Puts back the default icon in place of the product image.
                Glide.with(this)
                        .load(getDrawable(R.mipmap.icon_ear))
                        .into(mProductIconImgView);
                break;

            case DeviceEvent.EVENT_DEVICE_CONNECTED:
                LogUtil.d("app EVENT_DEVICE_CONNECTED");
                MBDevice device = (MBDevice) event.data1;

                closeStateTips();

               // The product is matched by the device's vid and pid in the local database. With no
               // match, the device is treated as unauthorized and the rows stay unchanged.
               Product product = AppManager.getInstance().getDb().productDao().getOne(device.vid, device.pid);
                if (product != null) {
                    // Picks the Chinese or English product fields based on the app language.
                    if (App.isChineseLang()) {
                        sbManufacture.setRightText("" + product.manufactureName);
                        sbModel.setRightText("" + product.productModel);
                        sbProductName.setRightText("" + product.title);
                        sbProductBrand.setRightText("" + product.productBrand);
                    } else {
                        sbManufacture.setRightText("" + product.manufactureNameEn);
                        sbModel.setRightText("" + product.productModelEn);
                        sbProductName.setRightText("" + product.titleEn);
                        sbProductBrand.setRightText("" + product.productBrandEn);
                    }
                    // The image URL is cdnUrl followed by the first entry of imagesToList().
                    String imageUrl = product.cdnUrl + product.imagesToList()[0];
                    Glide.with(this)
                            .load(imageUrl)
                            .into(mProductIconImgView);
                } else {
                    showDeviceNoAuthorizationTips();
                }

                LogUtil.d("isOtaInProgress: %d" + OtaManager.isOtaInProgress());

                // The firmware version is not read while an OTA is in progress, so the version row
                // keeps its previous text in that case.
                if (!OtaManager.isOtaInProgress()) {
                    // 一旦连接上呢，查询一下当前版本，当前版本从设备读取出来
                    AppManager.getInstance().readFwVersionWithRetry(3, new MBDataCallbackImpl() {
                        @Override
                        public void onReadDACData(int respResult, int dacValue) {

                        }

                        @Override
                        public void onReadADCData(int respResult, int adcValue) {

                        }

                        @Override
                        public void onMBDataWriteResult(final int cmd, final int respResult) {

                        }

                        @Override
                        public void onMBDataReadResult(final int cmd, final int respResult, final byte[] respData) {
                            // Only responses to command 12 are handled here; all other read
                            // results are ignored.
                            if (cmd != 12) {
                                return;
                            }

                            // Needs success and at least 7 bytes, because bytes 4 to 6 are copied.
                            // For example, if bytes 4 to 6 are the characters '1', '.', '2', the
                            // row shows "V1.2".
                            if (respResult == 0 && respData != null && respData.length >= 7) {
                                byte[] versionBytes = new byte[3];
                                System.arraycopy(respData, 4, versionBytes, 0, 3);
                                String version = new String(versionBytes); // 读取固件版本号，并记录在当前版本中
                                // Three zero bytes mean no version string, so "0.1" is shown
                                // instead.
                                if (versionBytes[0] == 0x00 && versionBytes[1] == 0x00 && versionBytes[2] == 0x00) {
                                    version = "0.1";
                                }
                                LogUtil.d("22version: " + version);
                                deviceVersion = version;
                                String finalVersion = version;
                                // The callback is not assumed to run on the UI thread, so the row
                                // update is posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sbVersion != null) {
                                            sbVersion.setRightText("V" + finalVersion);
                                        } else {
                                            LogUtil.e("sbVersion is null, cannot update UI");
                                        }
                                    }
                                });
                            } else {
                                LogUtil.e("Failed to read firmware version or received invalid data.");
                            }
                        }
                    });
                }

                break;

            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                // data1 holds the command number as a boxed int, so this cast unboxes it; the
                // write and read handlers below take no action.
                int cmd = (int) event.data1;
                int writeResult = event.result;
                doWriteResult(cmd, writeResult);
                break;

            case DeviceEvent.EVENT_DEVICE_READ_RESULT:
                int readCmd = (int) event.data1;
                int readResult = event.result;
                byte[] readData = (byte[]) event.data2;
                doReadResult(readCmd, readResult, readData);
                break;

            case DeviceEvent.EVENT_USER_CHANGED:
                // After a user switch, the new user's EQ settings are loaded and applied through
                // AppManager.
                String userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
                AppManager.getInstance().loadAndApplyEQSettings(userid);
                break;

            case DeviceEvent.EVENT_MSG_LOGIN_SUCCESS:
                syncFromCloud();
                break;


            default:
                break;
        }

    }


    /**
     * Merges the cloud product list into the local product table and registers each vid/pid as a
     * supported device. The newest syncTime seen is then saved through CloudAPI.
     */
    private void syncFromCloud() {
        CloudAPI.getInstance().getProductList(new OnCloudListener<ProductListRes>() {
            @Override
            public void onCloudResponse(ProductListRes response) {
                // A non-zero code or a missing list leaves the database and the sync time
                // unchanged.
                if (response.code == 0 && response.products != null) {
                    long maxSyncTime = 0;
                    for (int i = 0; i < response.products.size(); i++) {
                        Product cloudProduct = response.products.get(i);
                        MBDevice mbDevice = new MBDevice();
                        mbDevice.pid = cloudProduct.productId;
                        mbDevice.vid = cloudProduct.vendorId;
                        MBDeviceManager.getInstance().updateSupportedDevice(mbDevice);
                        Product localProduct = AppManager.getInstance().getDb().productDao().getOne(cloudProduct.vendorId, cloudProduct.productId);
                        if (localProduct != null) {
                            // Copying the local primary key makes update overwrite the existing
                            // row; without it, each sync would not match the stored product.
                            cloudProduct.id = localProduct.id;
                            AppManager.getInstance().getDb().productDao().update(cloudProduct);
                        } else {
                            AppManager.getInstance().getDb().productDao().insertAll(cloudProduct);
                        }
                        // Tracks the largest syncTime. For example, products with 50 and 80 store
                        // 80; if every syncTime is 0, no sync time is stored.
                        if (cloudProduct.syncTime > maxSyncTime) {
                            maxSyncTime = cloudProduct.syncTime;
                        }
                    }

                    if (maxSyncTime > 0) {
                        CloudAPI.getInstance().updateDeviceListSyncTime(maxSyncTime);
                    }
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                LogUtil.e("同步产品列表失败，code=" + code + ", msg=" + msg);
            }
        });
    }

    private void doWriteResult(int cmd, int result) {

    }

    private void doReadResult(int cmd, int result, byte[] data) {

    }

}
