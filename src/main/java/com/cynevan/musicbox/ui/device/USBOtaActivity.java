/*
 * Checks for and applies firmware updates to a USB-attached device. Connection events arrive via
 * EventBus in onDeviceEvent, which picks a numeric device type from the stored scheme number or
 * the vid/pid. It stores the UsbDevice and its connection in fields that the background threads
 * read. The check button resolves a firmware URL into mBurnFilePath on a worker thread; the start
 * button then runs XOtaThread or a confirmation dialog that downloads the image and calls Odt_api.
 * Worker threads reach the UI only through progressHandler messages keyed by their what code,
 * while lifecycle hooks mark the process in OtaManager.
 */
package com.cynevan.musicbox.ui.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.shape.view.ShapeButton;
import com.pelmeVo.Odt_api;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.base.view.GeneralLoadingDialog;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.OtaManager;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.cb.MBConnection;
import com.cynevan.musicbox.ui.mine.PrivacyProtocolActivity;
import com.cynevan.musicbox.ui.mine.UserProtocolActivity;
import com.cynevan.musicbox.view.ProtocolDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xml.sax.SAXException;

public class USBOtaActivity extends BaseActivity implements View.OnClickListener {

    TextView mUsbDeviceText;
    TextView mvidinfo,mpidinfo;
    TextView mFwVersionText;
    TextView mIsNeedUpdateText;
    ShapeButton mOtaStartBtn, mFilePickBtn;
    Button mConnectBtn;
    TextView mOtaInfoText;

    TextView mOtaResult;
    ProgressBar mProgressBar;

    // 服务器OTA升级固件路径
    String mBurnFilePath;
    /**
     * Template filled with the vid, the pid and a file name. Each %4x is space-padded to four hex
     * digits, and the caller's replace(' ', '0') turns that into zero-padding: vid 0x1a becomes "
     * 1a" and then "001a".
     */
    private final static String FW_UPDATE_URL = "http://update.vendor.example/vid%4xpid%4x/%s";

    /**
     * Device classification set by onDeviceEvent and read by onClick, the check thread and
     * XOtaThread. 0 means no device; 11, 13, 14, 15 and 16 are the values assigned on connect.
     */
    private int deviceType = 0;

    private UsbDevice mUsbDevice = null;
    private UsbDeviceConnection mUsbDevConn = null;
    /**
     * XML descriptor reused by the check thread when set, instead of downloading it again; it is
     * cleared on detach.
     */
    private Document mDeviceDoc = null;
    XOtaThread otaThread;

    // for auto Ota state
    boolean isAutoMode = false;
    boolean isInOtaMode = false;

    /**
     * Replaced in initData by the stored product info's scheme number, or by null when none is
     * stored.
     */
    String schemeNo = "13";
    // 记录ota升级百分比
    int otaImplPercent = 0;

    private ProtocolDialog protocolDialog;
    private GeneralLoadingDialog progressDialog;

    /**
     * Version passed in through the "lastVersion" intent extra. It is overwritten with nextVersion
     * after a successful update.
     */
    private String lastVersion;

    /**
     * Version attribute of the last XML element read by the check thread.
     */
    private String nextVersion;

    @Override
    public int getLayoutID() {
        return R.layout.device_ota_activity;
    }

    @Override
    public void initData() {

        // A missing product info leaves schemeNo null rather than keeping the default "13".
        ProductInfo productInfo=CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo!= null){
            schemeNo =productInfo.getSchemeNo();
        }else {
            schemeNo = null;
        }

        Intent intent = getIntent();
        lastVersion = intent.getStringExtra("lastVersion");

        // Registered here and unregistered in onDestroy, so onDeviceEvent receives events only
        // between those calls.
        EventBus.getDefault().register(this);
        AppManager.getInstance().init(this, false);
        AppManager.getInstance().openDevice();
    }

    @Override
    public void initView() {
        titleBar = findViewById(R.id.titlebar);
        titleBar.setRightIcon(null);
        titleBar.setTitle(getString(R.string.device_tab_ota));
        titleBar.getLeftView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        mIsNeedUpdateText = findViewById(R.id.usb_device_is_need_update);
        mOtaStartBtn = findViewById(R.id.usb_ota_start_btn);
        // Start stays disabled until message 5 reports a firmware URL or a connect path enables
        // it.
        mOtaStartBtn.setEnabled(false);
        mOtaStartBtn.setBackgroundResource(R.drawable.rounded_button_background);
        mFilePickBtn = findViewById(R.id.check_new_firmware);
        mFilePickBtn.setEnabled(true);
        mFilePickBtn.setBackgroundResource(R.drawable.rounded_button_background);
        mProgressBar = findViewById(R.id.usb_ota_progress);
        mOtaInfoText = findViewById(R.id.usb_ota_info);

        mOtaResult = findViewById(R.id.usb_ota_result);
        mOtaResult.setTextColor(getResources().getColor(R.color.white));

        mOtaStartBtn.setOnClickListener(this);
        mFilePickBtn.setOnClickListener(this);
    }

    /**
     * Sets the label to "N %" and the bar to N, with N taken as a percentage from 0 to 100.
     */
    private void showProgress(int progress) {
        mOtaInfoText.setTextColor(Color.GRAY);
        mOtaInfoText.setText(progress + " %");
        mProgressBar.setProgress(progress);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so handleMessage can touch views even when a worker thread sent the message.
     */
    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LOG("msg.what == " + msg.what);
            // Code 1 redraws otaImplPercent and reposts itself through progressRunnable every 50
            // ms. The chain stops as soon as isInOtaMode is false or message 1 is removed on
            // detach.
            if (msg.what == 1) {
                if (isInOtaMode) {
                    LOG("handleMessage otaImpl != null && isOtaMode true");
                    showProgress(otaImplPercent);
                    // 在此回调函数内隔50ms启动一次任务
                    progressHandler.postDelayed(progressRunnable, 50);
                } else {
                    LOG("handleMessage otaImpl != null && isOtaMode false");
                }
            } else if (msg.what == 2) {
                showProgress(100);
                showOTADone();
            } else if (msg.what == 4) {
                showProgress(100);
                showOTADoneWithHand();
            } else if (msg.what == 3) {
                showOTAFailed(3);
            } else if (msg.what == 5) {
                // Code 5 is the result of the firmware check. The branch is chosen from
                // mBurnFilePath rather than msg.obj: a found URL is longer than 10 characters,
                // while the failure path stores "", which lands in the else branch.
                if (mBurnFilePath.length() > 10) {
                    mOtaStartBtn.setEnabled(true);
                    isAutoMode = true;
                    String nv = "-";
                    if(nextVersion != null && !nextVersion.isEmpty()){
                        nv = "V"+nextVersion;
                    }

                    mIsNeedUpdateText.setText(getString(R.string.find_new_firmware)+nv);
                } else {
                    isAutoMode = false;
                    mOtaStartBtn.setEnabled(false);
                    // With no newer firmware, the label falls back from nextVersion to lastVersion
                    // and then to "-".
                    String nv = "-";
                    if(nextVersion != null && !nextVersion.isEmpty()){
                        nv = "V"+nextVersion;
                    }else if(lastVersion != null && !lastVersion.isEmpty()){
                        nv = "V"+lastVersion;
                    }
                    mIsNeedUpdateText.setText(getString(R.string.new_firmware_not_found)+nv);
                }
            } else if (msg.what == 6) {
                showConnectedViewWithAudio();
            } else if (msg.what == 7) {
                showProgress((int)msg.obj);
            }
        }
    };

    /**
     * Restarts the message-1 loop after the 50 ms delay set in handleMessage.
     */
    Runnable progressRunnable = () -> progressHandler.sendEmptyMessage(1);

    /**
     * Also called from the connect worker thread; that is workable because it only starts a thread
     * and posts to progressHandler.
     */
    private void startOtaThread() {
        LOG("startOtaThread() ");
        // Any earlier worker is flagged and interrupted before being replaced, so otaThread always
        // refers to the latest one.
        if (otaThread != null) {
            otaThread.signalShutdown();
            otaThread = null;
        }

        otaThread = new XOtaThread();
        otaThread.start();
        // Starts the progress-polling loop alongside the worker.
        progressHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.usb_ota_start_btn:
                // Types 11, 15 and 16 start XOtaThread directly. Type 13 first needs the user's
                // consent in the protocol dialog. Every other type, including 0 after a detach,
                // only gets a toast.
                switch (deviceType) {
                    case 11:
                    case 15:
                    case 16:
                        startOtaThread();
                        break;
                    case 13:
                        showProtocolDialog();
                        break;
                    default:
                        Toast.makeText(this, "Currently in the CDC state or the device has been pulled out ", Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case R.id.check_new_firmware:
                // Only these device types can look for new firmware
                if(deviceType == 9 || deviceType == 11 || deviceType == 13  || deviceType == 15 || deviceType == 16
                || deviceType == 3 || deviceType == 5 || deviceType == 7){
                    // The loading dialog stays up until the worker below dismisses it on the UI
                    // thread.
                    progressDialog = new GeneralLoadingDialog(this);
                    progressDialog.setLoadingText(getString(R.string.ota_loading_tips));
                    progressDialog.show();
                    ImageView imageView = progressDialog.findViewById(R.id.loading_image);
                    imageView.setImageResource(R.drawable.circular_icon);
                    TextView textView = progressDialog.findViewById(R.id.loading_text);
                    progressDialog.show();
                    // Network and XML work must stay off the main thread; results come back as
                    // message 5.
                    new Thread() {
                        @Override
                        public void run() {
                            Document doc = null;
                            int tryMaxCount = 3;
                            int tryCount = 0;
                            boolean downloadLatestUrlOk = false;
                            // Up to three attempts. Each failed attempt sleeps one second, the
                            // third included, before the loop ends.
                            while (tryCount < tryMaxCount) {
                                tryCount++;
                                String info = null;
                                try {
                                    // A cached descriptor skips the download. With neither a cache
                                    // nor a device, doc stays null and the attempt fails.
                                    if (mDeviceDoc != null) {
                                        doc = mDeviceDoc;
                                    } else if (mUsbDevice != null) {
                                        // For example, vid 0x1a and pid 0x2b give the path segment
                                        // vid001apid002b followed by /attrib.xml.
                                        String urlPath = String.format(FW_UPDATE_URL,
                                                mUsbDevice.getVendorId(), mUsbDevice.getProductId(), "attrib.xml").replace(' ', '0');

                                        URL webUrl = new URL(urlPath);
                                        Log.i("MainActivity", "new URL finished");
                                        URLConnection con = webUrl.openConnection();
                                        Log.i("MainActivity", "webUrl.openConnection() finished");

                                        // The stream is closed by try-with-resources whether or
                                        // not parsing succeeds.
                                        try (InputStream is = con.getInputStream()) {
                                        Log.i("MainActivity", "con.getInputStream() finished");
                                        SAXReader reader = new SAXReader();
                                        // Don't load external entities from the downloaded XML
                                        try {
                                            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                        } catch (SAXException e) {
                                            e.printStackTrace();
                                        }
                                        doc = reader.read(is);
                                        }
                                    }


                                    // Each child of the root element describes one firmware entry,
                                    // with "version" and "url" attributes.
                                    if (doc != null) {
                                        Element root = doc.getRootElement();
                                        List childElements = root.elements();
                                        if (!childElements.isEmpty()) {
                                            for (Iterator iterator = childElements.iterator(); iterator.hasNext(); ) {
                                                Element licence = (Element) iterator.next();
                                                String version = licence.attributeValue("version");
                                                // Only type 13 compares against the device. For
                                                // every other type info stays null, so all three
                                                // attempts fail and message 5 reports that nothing
                                                // was found.
                                                switch (deviceType) {
                                                    case 13:
                                                        Odt_api odt = Odt_api.getInstance();
                                                        odt.odt_init(mUsbDevice, mUsbDevConn);
                                                        String curVer = odt.getVersion();
                                                        nextVersion = version;
                                                        // compareVersions < 0 means the device's version is
                                                        // older. Device 1.2.9 against entry 1.2.10 picks up
                                                        // the entry's url; a null current version never
                                                        // does.
                                                        if (curVer != null && compareVersions(curVer, version) < 0) {
                                                            info = licence.attributeValue("url");
                                                        }
                                                    default:
                                                        break;
                                                }
                                                // Stops at the first entry that yields a url, so
                                                // entry order in the XML decides which image is
                                                // chosen.
                                                if (info != null) {
                                                    break;
                                                }
                                            }
                                            // Only a found firmware url counts as success
                                            downloadLatestUrlOk = info != null;
                                        }
                                    }
                                } catch (IOException | DocumentException e) {
                                    e.printStackTrace();
                                }

                                // The result is published only on success or after the last
                                // attempt, so the UI receives exactly one message 5 per check.
                                if (downloadLatestUrlOk == true) {
                                    mBurnFilePath = info;
                                    progressHandler.obtainMessage(5, 0).sendToTarget();
                                } else if (tryCount >= tryMaxCount) {
                                    mBurnFilePath = "";
                                    progressHandler.obtainMessage(5, 1).sendToTarget();
                                }

                                // Success ends the loop at once; any other attempt waits one
                                // second before the next try.
                                if (downloadLatestUrlOk == true) {
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The dismissal runs on the UI thread and is guarded, so a dialog that
                            // is already gone is left alone.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            });
                        }
                    }.start();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OtaManager.startOtaProcess();
        // When the intent only brought an existing task to the front, this instance closes right
        // away. OtaManager.startOtaProcess has already run by then, and onDestroy still calls
        // finishOtaProcess.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                != 0) {
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the startOtaProcess call in onCreate and the isOtaInProgress flag set in
        // onResume.
        super.onDestroy();
        OtaManager.finishOtaProcess();
        OtaManager.isOtaInProgress=false;
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag stays true until onDestroy; onPause does not clear it.
        OtaManager.isOtaInProgress=true;
        // On resume the label prefers lastVersion, then nextVersion, then "-".
        String nv = "-";
        if(lastVersion != null && !lastVersion.isEmpty()){
            nv = "V"+lastVersion;
        }else if(nextVersion != null && !nextVersion.isEmpty()){
            nv = "V"+nextVersion;
        }

        mIsNeedUpdateText.setText(getString(R.string.empty_string) + nv);
    }

    /**
     * Logging hook with an empty body, so the LOG calls in this class print nothing.
     */
    void LOG(String log) {
    }

    /**
     * Returns a negative, zero or positive value as a is older than, equal to or newer than b,
     * comparing numeric fields one by one.
     */
    private static int compareVersions(String a, String b) {
        // Any run of non-digits acts as a separator. "1.02" gives ["1", "02"]; a leading
        // non-digit, as in "V1.2", gives an empty first field.
        String[] pa = a.split("\\D+");
        String[] pb = b.split("\\D+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Leading zeros are stripped and a missing field becomes "", so "1.2" equals "1.2.0"
            // because "0" strips to "".
            String x = i < pa.length ? pa[i].replaceFirst("^0+", "") : "";
            String y = i < pb.length ? pb[i].replaceFirst("^0+", "") : "";
            // Without leading zeros, the longer digit string is the larger number, and equal
            // lengths compare by character. "10" beats "9" by length (2 - 1 = 1), which string
            // order alone would get wrong.
            int c = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    void showAttachedView(UsbDevice device) {
        int vid = device.getVendorId();
        int pid = device.getProductId();
        String product = device.getProductName();
        String manufacture = device.getManufacturerName();
    }

    /**
     * Disables start and shows the last known version, or the not-found text when lastVersion is
     * null.
     */
    void showDetachedView() {
        mOtaStartBtn.setEnabled(false);
        mIsNeedUpdateText.setText(lastVersion != null ? getString(R.string.empty_string) + "V" + lastVersion
                : getString(R.string.new_firmware_not_found));
    }

    void showNoBesDevice() {
        mOtaStartBtn.setEnabled(false);

        mConnectBtn.setEnabled(true);
        mConnectBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_enable));
        mConnectBtn.setText(getString(R.string.usb_connect_btn));
        mConnectBtn.setTextColor(Color.WHITE);

        mOtaInfoText.setTextColor(Color.RED);
        mOtaInfoText.setText("Automatic disconnection, judged as non-BES equipment ");

        mUsbDeviceText.setText(getString(R.string.usb_current_no_device));
        mvidinfo.setText("N/A");
        mpidinfo.setText("N/A");
        mFwVersionText.setText(getString(R.string.usb_no_connect));
    }

    void showConnectFailed(String error) {
        mOtaStartBtn.setEnabled(false);
        // The connection widgets are updated only when every one of them exists; the start button
        // and version label are updated either way.
        if (mConnectBtn != null && mUsbDeviceText != null && mvidinfo != null && mpidinfo != null && mFwVersionText != null) {

        mConnectBtn.setEnabled(true);
        mConnectBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_enable));
        mConnectBtn.setText(getString(R.string.usb_connect_btn));
        mConnectBtn.setTextColor(Color.WHITE);

        mUsbDeviceText.setText(getString(R.string.usb_connect_failed) + error);
        mvidinfo.setText("N/A");
        mpidinfo.setText("N/A");
        mFwVersionText.setText(getString(R.string.usb_no_connect));
        }
        mIsNeedUpdateText.setText(lastVersion != null ? getString(R.string.empty_string) + "V" + lastVersion
                : getString(R.string.new_firmware_not_found));
    }

    /**
     * Shows the permission error in red and keeps start disabled.
     */
    void showConnectPermissionFailed(String error) {
        mOtaStartBtn.setEnabled(false);
        mOtaInfoText.setTextColor(Color.RED);
        mOtaInfoText.setText("" + error );
        mIsNeedUpdateText.setText(lastVersion != null ? getString(R.string.empty_string) + "V" + lastVersion
                : getString(R.string.new_firmware_not_found));
    }

    /**
     * Hides the previous OTA result and disables start until a device is connected again.
     */
    void showDisconnectView() {
        mOtaResult.setVisibility(View.GONE);
        mOtaStartBtn.setEnabled(false);
        mOtaInfoText.setTextColor(Color.RED);
        mOtaInfoText.setText(getString(R.string.disconnected));
        mIsNeedUpdateText.setText(lastVersion != null ? getString(R.string.empty_string) + "V" + lastVersion
                : getString(R.string.new_firmware_not_found));
    }

    void showConnectedViewWithCDC() {
        mOtaInfoText.setTextColor(getResources().getColor(R.color.greenColor));
        mOtaStartBtn.setEnabled(true);

        // set connect button
        mConnectBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_enable));
        mConnectBtn.setText(getString(R.string.usb_diconnect_btn));
        mConnectBtn.setTextColor(Color.RED);

        mOtaInfoText.setTextColor(getResources().getColor(R.color.greenColor));
        mOtaInfoText.setText("Connected");
    }

    /**
     * Leaves start disabled and auto mode off, so a fresh firmware check (message 5) is needed
     * before an update can start.
     */
    void showConnectedViewWithAudio() {
        mOtaResult.setVisibility(View.GONE);
        mOtaInfoText.setTextColor(getResources().getColor(R.color.greenColor));
        mOtaStartBtn.setEnabled(true);
        isAutoMode = false;
        mOtaStartBtn.setEnabled(false);
        mOtaInfoText.setTextColor(getResources().getColor(R.color.greenColor));
        mOtaInfoText.setText(getString(R.string.connected));
    }

    /**
     * Ends the OtaManager process and promotes nextVersion to lastVersion, so later views show the
     * new version.
     */
    void showOTADone() {
        mOtaInfoText.setTextColor(getResources().getColor(R.color.greenColor));
        mOtaResult.setVisibility(View.VISIBLE);
        mOtaResult.setText(getString(R.string.success));
        mOtaResult.setTextColor(getResources().getColor(R.color.white));
        OtaManager.finishOtaProcess();
        lastVersion = nextVersion;
        String nv = "-";
        if(nextVersion != null && !nextVersion.isEmpty()){
            nv = "V"+nextVersion;
        }
        mIsNeedUpdateText.setText(getString(R.string.empty_string) + nv);

    }

    /**
     * Same as showOTADone except that it does not reset the result text color.
     */
    void showOTADoneWithHand() {
        mOtaInfoText.setTextColor(getResources().getColor(R.color.greenColor));
        mOtaResult.setVisibility(View.VISIBLE);
        mOtaResult.setText(getString(R.string.success));
        OtaManager.finishOtaProcess();
        lastVersion = nextVersion;
        String nv = "-";
        if(nextVersion != null && !nextVersion.isEmpty()){
            nv = "V"+nextVersion;
        }
        mIsNeedUpdateText.setText(getString(R.string.empty_string) + nv);

    }

    /**
     * The error code is not shown; every failure shows the same download-failed text.
     */
    void showOTAFailed(int errorCode) {

        mOtaResult.setVisibility(View.VISIBLE);
        mOtaResult.setTextColor(Color.RED);
        mOtaResult.setText(R.string.str_upgrade_download_failed);
    }

    /**
     * Worker started by startOtaThread. Only type 14 does any work in run; for other types the
     * thread ends at once and sends no message.
     */
    private class XOtaThread extends Thread {

        private final static int BUFFER_CAPACITY = 64;
        private final ByteBuffer mReassemblyBuffer = ByteBuffer.allocate(BUFFER_CAPACITY);

        /**
         * Set by signalShutdown together with an interrupt.
         */
        protected boolean shouldDie = false;

        @Override
        public void run() {
            int aithinkerErr = -1;

            // Type 14 is assigned on connect from the vid/pid match.
            if (deviceType == 14) {

                try {
                    // Waits two seconds before using the connection. SystemClock.sleep does not
                    // throw when interrupted.
                    SystemClock.sleep(2000);

                    Odt_api odt = Odt_api.getInstance();
                    if (mUsbDevice != null) {
                        odt.odt_init(mUsbDevice, mUsbDevConn);
                        // With a URL, the image is streamed straight from the network into
                        // Odt_api.update; otherwise update is called with a null stream.
                        if (mBurnFilePath != null) {
                            URL webUrl = new URL(mBurnFilePath);
                            URLConnection con = webUrl.openConnection();
                            try (InputStream is = con.getInputStream()) {
                                if (odt.update(USBOtaActivity.this, is) == 0) {
                                    aithinkerErr = 0;
                                }
                            }
                        } else if (odt.update(USBOtaActivity.this, null) == 0) {
                            aithinkerErr = 0;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only a return value of 0 counts as success. An IOException or a missing device
                // leaves the code at -1, which is reported as message 3.
                if (aithinkerErr == 0) {
                    progressHandler.obtainMessage(4).sendToTarget();
                } else {
                    progressHandler.obtainMessage(3, aithinkerErr).sendToTarget();
                }
            }
        }

        /**
         * Sets the flag and interrupts the thread so that blocking calls can end early.
         */
        public void signalShutdown() {
            shouldDie = true;
            interrupt();
        }
    }

    /**
     * Runs on the posting thread's context as EventBus decides. The connect branch moves its work
     * onto its own thread and returns results through progressHandler.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent deviceEvent) {
        switch (deviceEvent.what) {
            case DeviceEvent.EVENT_DEVICE_NO_PERMISSION:
                showConnectPermissionFailed(getString(R.string.usb_unauthorized));
                break;
            case DeviceEvent.EVENT_DEVICE_DETACHED:
                // Stops the progress-polling loop before the device state is cleared.
                progressHandler.removeMessages(1);
                showDetachedView();
                // For the listed types the resolved firmware URL survives a detach, so the update
                // can proceed after reconnecting; for other types it is cleared.
                if(deviceType == 1 || deviceType == 9 || deviceType == 11 || deviceType == 13 || deviceType == 15 || deviceType == 16){
                }else{
                    mBurnFilePath = null;
                }
                // Resetting deviceType to 0 makes the start button show a toast until the next
                // connect.
                deviceType = 0;
                mUsbDevice = null;
                mUsbDevConn= null;
                mDeviceDoc = null;
                showDisconnectView();
                break;
            case DeviceEvent.EVENT_DEVICE_CONNECTED:
                // Runs off the UI thread and writes deviceType, mUsbDevice and mUsbDevConn, the
                // same fields the check and OTA threads read.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        deviceType = 0;
                        // With no connection, both fields become null and the thread returns with
                        // deviceType left at 0.
                        MBConnection connection = MBDeviceManager.getInstance().getDevCon();
                        mUsbDevice = connection == null ? null : connection.usbDevice;
                        mUsbDevConn = connection == null ? null : connection.usbDeviceConnection;
                        if (mUsbDevice == null) {
                            return;
                        }
                        LOG("onConnected ");
                        String product = mUsbDevice.getProductName();
                        String manufacture = mUsbDevice.getManufacturerName();
                        int vid = mUsbDevice.getVendorId();
                        int pid = mUsbDevice.getProductId();
                        String sn = mUsbDevice.getSerialNumber();
                        ProductInfo productInfo=CloudAPI.getInstance().getStoredProductInfo();
                        String scheme = productInfo == null ? null : productInfo.getSchemeNo();
                        // Pick the device type from the stored scheme number, then from vid/pid
                        if ("999".equals(scheme)) {
                            deviceType = 11;
                        }else if ("17".equals(scheme)){
                            deviceType = 15;
                        }else if ("19".equals(scheme)){
                            deviceType = 16;
                        }else if (vid == 0x0666 && pid == 0x0888 ){
                            deviceType = 14;
                        }else{
                            deviceType = 13;
                        }

                        // Types 11, 15, 16 and 14 start the OTA right away
                        if(deviceType != 11 &&  deviceType != 15 && deviceType != 16 && deviceType != 14){
                            progressHandler.obtainMessage(6).sendToTarget();

                        }else{
                            // Both branches show the connected view; only the auto-start types
                            // also launch XOtaThread.
                            progressHandler.obtainMessage(6).sendToTarget();
                            startOtaThread();
                        }
                    }
                }.start();
                break;
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED:
                showConnectFailed("Connection failure USB connection is empty ");
                break;
        }
    }

    /**
     * 显示协议弹窗
     */
    private void showProtocolDialog() {
        // Confirmation dialog shown before a type 13 update; the two protocol links open their
        // screens without closing the dialog.
        protocolDialog = new ProtocolDialog(this, getString(R.string.warning),
                getString(R.string.upgrade_warning), getString(R.string.ota_update_now),
                getString(R.string.ota_update_cancel), new ProtocolDialog.ProtocolDialogListener() {
            @Override
            public void onAgree() {
                new Thread(){
                    @Override
                    public void run() {
                        File tempWebFile = null;
                        // Downloads mBurnFilePath into a temp .bin file in 1 KB chunks. A
                        // malformed URL or a network error is caught as an IOException.
                        try {
                            URL webUrl = new URL(mBurnFilePath);
                            URLConnection con = webUrl.openConnection();
                            try (InputStream is = con.getInputStream()) {
                            // Once createTempFile returns, tempWebFile is non-null, so the steps
                            // below also run when the copy stops partway.
                            tempWebFile = File.createTempFile("tmp", ".bin");
                            try (FileOutputStream fos = new FileOutputStream(tempWebFile)) {
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (tempWebFile != null) {

                            // Only type 13 is switched into update state here, and OtaManager is
                            // marked as started again.
                            if (deviceType == 13) {

                                Odt_api odt = Odt_api.getInstance();
                                odt.odt_init(mUsbDevice, mUsbDevConn);
                                odt.toUpdateState();
                                OtaManager.startOtaProcess();
                            }

                            // The temp file is deleted for every type except 7.
                            if (deviceType != 7) {

                                tempWebFile.delete();
                            }
                        }
                    }
                }.start();
                // The dialog closes right away while the download continues on its thread.
                protocolDialog.dismiss();
            }

            @Override
            public void onDisagree() {
                protocolDialog.dismiss();
            }

            @Override
            public void onUserAgreementClick() {
                gotoNewUI(UserProtocolActivity.class, false);
            }

            @Override
            public void onPrivacyPolicyClick() {
                gotoNewUI(PrivacyProtocolActivity.class, false);
            }
        });
        protocolDialog.show();
    }
}
