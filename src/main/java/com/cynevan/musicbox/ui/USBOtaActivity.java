/*
 * An Android screen for updating the firmware of a USB-attached device. Connection events arrive
 * through EventBus in onDeviceEvent, which records the USB device and connection and sets
 * deviceType. That value decides which buttons work and which worker thread runs. Background
 * threads do the network and device work: they fetch an XML firmware list, compare versions
 * through Odt_api, download images or run XOtaThread. Each one reports back only by posting
 * numbered messages to progressHandler, which applies every UI change on the main thread. The
 * firmware check stores the chosen download URL in mBurnFilePath, and the start button and
 * XOtaThread later read it.
 */
package com.cynevan.musicbox.ui;

import android.app.Dialog;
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

import com.valrivan.sdk.musicbox.MBConnection;
import com.valrivan.sdk.musicbox.MBDeviceManager;
import com.hjq.shape.view.ShapeButton;
import com.pelmeVo.Odt_api;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.OtaManager;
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

public class USBOtaActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = USBOtaActivity.class.getSimpleName();
    private static final int REQUEST_OTA_FILE = 0;
    protected static final String KEY_USB_OTA_FOLDER = "my_usb_ota_folder_";
    protected static final String KEY_USB_OTA_FILE = "my_usb_ota_file_";

    protected static final String KEY_IS_ONE_FILE_MODE = "is_one_file_mode_";
    protected static final String KEY_IS_SUPPORT_HAND_MODE = "is_support_hand_mode_";
    /**
     * Percentage drawn by the UPDATE_UI polling loop; the handler reads it every 50 ms while
     * isInOtaMode is true.
     */
    int otaImplPercent = 0;
    /**
     * Makes automatic OTA start at most once per attachment. It is set under the activity lock in
     * the connected-event thread and cleared on detach, so a reattached device can start a new
     * XOtaThread.
     */
    boolean bOtaThreadStarted = false;
    XOtaThread otaThread;
    int mCallBackResult;
    /**
     * Connection kind: 0 when nothing usable is attached, 13 for an ordinary connected device, 14
     * for the one vendor/product pair handled by XOtaThread. onClick, the detach handler and the
     * OTA threads all branch on it.
     */
    private int deviceType = 0;
    private UsbDevice mUsbDevice = null;
    private UsbDeviceConnection mUsbDevConn = null;
    /**
     * Preferred firmware-list document for the update check; when non-null the network download is
     * skipped. The detach handler resets it to null.
     */
    private Document mDeviceDoc = null;
    /**
     * Filled from the "lastVersion" intent extra on every onResume and shown as "V" plus this
     * value in several status texts.
     */
    private String lastVersion;//记录版本
    private String nextVersion;//记录版本

//button
    ShapeButton mOtaStartBtn, mFilePickBtn;
    Button btn_dre;
    Button mConnectBtn;
    //TextView
    TextView appVersionText,mOtaFileTitle, mOtaResult, mOtaInfoText, mUsbDeviceText, mIsNeedUpdateText, mFwVersionText, mvidinfo, mpidinfo;
    //String
    String mOtaFolder, mBurnFilePath;
    //View
    ImageView mHandOtaSwitch, mAutoOtaForOneFileSwitch;
    ProgressBar mProgressBar;

    /**
     * What codes the handler switches on. Besides these names it also handles bare codes: 5 for
     * the firmware-check result, 6 for the connected view and 7 for a progress value carried in
     * msg.obj.
     */
    final int OTA_DONE = 2;
    final int OTA_DONE_WITH_HAND = 4;
    final int OTA_FAILED = 3;
    final int UPDATE_UI = 1;

    boolean isAutoMode = false;

    /**
     * Gates the UPDATE_UI polling loop; when false, an UPDATE_UI message does nothing and the loop
     * ends.
     */
    boolean isInOtaMode = false;
    boolean oneFileMode = false;
    private ProtocolDialog protocolDialog;
    private Dialog progressDialog;

    @Override
    public int getLayoutID() {
        return R.layout.act_usb_ota;
    }
    public USBOtaActivity() {
    }

    @Override
    public void initData() {
        // Registration must stay paired with the unregister call in onDestroy, or EventBus keeps
        // delivering device events to a finished activity.
        EventBus.getDefault().register(this);
        AppManager.getInstance().init(this, false);
        AppManager.getInstance().openDevice();
    }

    @Override
    public void initView() {
        titleBar = findViewById(R.id.titlebar);
        titleBar.getLeftView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAutoOtaForOneFileSwitch = findViewById(R.id.usb_auto_ota_for_one_file_switch);
        mAutoOtaForOneFileSwitch.setOnClickListener(this);
        // Starts hidden, and nothing here shows it again.
        mAutoOtaForOneFileSwitch.setVisibility(View.GONE);
        mIsNeedUpdateText = findViewById(R.id.usb_device_is_need_update);
        mOtaStartBtn = findViewById(R.id.usb_ota_start_btn);
        mFilePickBtn = findViewById(R.id.check_new_firmware);
        mProgressBar = findViewById(R.id.usb_ota_progress);
        mOtaInfoText = findViewById(R.id.usb_ota_info);
        mOtaResult = findViewById(R.id.usb_ota_result);
        mOtaStartBtn.setOnClickListener(this);
        mFilePickBtn.setOnClickListener(this);

        btn_dre = findViewById(R.id.btn_dre);
        btn_dre.setOnClickListener(this);
        // Starts hidden; the connection-state helpers below still switch its text, colour and
        // enabled state between "DRE OPEN" and "DRE OFF".
        btn_dre.setVisibility(View.GONE);

    }


    /**
     * Only touches views, so callers must be on the main thread; background threads reach it
     * through progressHandler codes UPDATE_UI or 7.
     */
    private void showProgress(int percent) {
        mOtaInfoText.setTextColor(Color.GRAY);
        mOtaInfoText.setText(percent + " %");
        mProgressBar.setProgress(percent);
    }

    /**
     * Signals any previous XOtaThread to stop before replacing it, so only the newest thread is
     * referenced. It then posts UPDATE_UI to start the progress polling loop.
     */
    private void startOtaThread() {
        LOG( "startOtaThread() " );
        if (otaThread != null) {
            otaThread.signalShutdown();
            otaThread = null;
        }
        otaThread = new XOtaThread();
        otaThread.start();
        progressHandler.sendEmptyMessage(UPDATE_UI);
    }


    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, here the
     * main thread. That lets worker threads post codes here, and every view change runs safely on
     * the UI thread.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LOG("msg.what == " + msg.what);
            // Polling loop: each UPDATE_UI draws otaImplPercent and schedules progressRunnable,
            // which posts UPDATE_UI again. The cycle repeats until isInOtaMode becomes false or
            // the detach handler removes pending UPDATE_UI messages.
            if (msg.what == UPDATE_UI) {
                if (isInOtaMode == true) {
                    LOG("handleMessage otaImpl != null && isOtaMode true");
                    showProgress(otaImplPercent);
                    // A 50 ms delay gives about 20 progress refreshes per second.
                    progressHandler.postDelayed(progressRunnable, 50L);
                } else {
                    LOG("handleMessage otaImpl != null && isOtaMode false");
                    return;
                }
            } else if (msg.what == OTA_DONE) {
                showProgress(100);
                showOTADone();
            } else if (msg.what == OTA_DONE_WITH_HAND) {
                showProgress(100);
                showOTADoneWithHand();
            } else if (msg.what == OTA_FAILED) {
                showOTAFailed(3);

            } else if (msg.what == 5) {
                if (mBurnFilePath.length() > 10) {
                    isAutoMode = true;
                    mOtaStartBtn.setEnabled(true);
                    mIsNeedUpdateText.setText(getString(R.string.find_new_firmware)+"V"+nextVersion);
                    mOtaStartBtn.setTextColor(Color.WHITE);
                    mOtaStartBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_enable));
                } else {
                    isAutoMode = false;
                    mOtaStartBtn.setEnabled(false);
                    mOtaStartBtn.setTextColor(getResources().getColor(R.color.btnDisableTextColor));
                    mOtaStartBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_disable));
                    mIsNeedUpdateText.setText(getString(R.string.new_firmware_not_found));
                }
            } else if (msg.what == 6) {
                showConnectedViewWithAudio();
            } else if (msg.what == 7) {
                Integer percent = (Integer) msg.obj;
                showProgress(percent);
            }
        }
    };

    /**
     * Re-posts UPDATE_UI so the polling loop in progressHandler keeps running; it is scheduled
     * only from that loop.
     */
    Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            progressHandler.sendEmptyMessage(UPDATE_UI);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {


            // Upgrading is offered only for deviceType 13; any other value, including 0 after a
            // detach, just shows the toast.
            case R.id.usb_ota_start_btn:
               if (deviceType==13){
                   showProtocolDialog();

                }else{
                    Toast.makeText(this, "Currently in the CDC state or the device has been pulled out ", Toast.LENGTH_SHORT).show();
                }
                   break;

            // Runs the firmware-availability check for the listed device types. In this class
            // deviceType only ever takes the values 0, 13 or 14, so 13 is the one that passes
            // here.
            case R.id.check_new_firmware:
                if (deviceType==3 ||deviceType==5 ||deviceType==7
                        ||deviceType==9 ||deviceType==11  ||deviceType==13) {

                    // The dialog cannot be cancelled by the user; the worker thread below
                    // dismisses it through runOnUiThread after its last attempt.
                    progressDialog = new Dialog(this);
                    progressDialog.setContentView(R.layout.dialog_loading);
                    progressDialog.setCancelable(false);
                    ImageView loadingImg = progressDialog.findViewById(R.id.loading_image);
                    loadingImg.setImageResource(R.drawable.circular_icon);
                    TextView loadingTxt = progressDialog.findViewById(R.id.loading_text);
                    progressDialog.show();
                    // Network I/O and device queries run off the main thread; results return
                    // through progressHandler code 5.
                    new Thread() {
                        public void run() {
                            int count = 0;
                            boolean complete = false;
                            Document txDoc = null;
                            String burnFileName = null;
                            // Up to three attempts. count is incremented in the test, so the third
                            // failed attempt leaves count at 3: it reports failure, sleeps one
                            // second, then the test 3 < 3 ends the loop. A success breaks out at
                            // once.
                            while (count++ < 3 && !complete) {
                                try {
                                    // A cached document is used as is; otherwise the list is
                                    // fetched from a URL built from the attached device's IDs.
                                    if (mDeviceDoc != null)
                                        txDoc = mDeviceDoc;
                                    else if (mUsbDevice != null) {
                                        // %4x pads each ID to width 4 with spaces, which replace('
                                        // ', '0') turns into zeros. For example, vendor ID 0x1A
                                        // becomes "  1a" and then "001a", so the path always has
                                        // four hex digits per ID.
                                        URL webUrl = new URL(String.format("http://update.vendor.example/vid%4xpid%4x/attrib.xml", mUsbDevice.getVendorId(), mUsbDevice.getProductId()).replace(' ', '0'));
                                        Log.i("MainActivity", "new URL finished");
                                        URLConnection con = webUrl.openConnection();
                                        Log.i("MainActivity", "webUrl.openConnection() finished");
                                        InputStream btIn = con.getInputStream();
                                        Log.i("MainActivity", "con.getInputStream() finished");
                                        // The finally block closes the stream whether or not
                                        // parsing throws; a DocumentException is then caught below
                                        // and counts as a failed attempt.
                                        try {
                                            SAXReader saxReader = new SAXReader();
                                            txDoc = saxReader.read(btIn);
                                        } finally {
                                            btIn.close();
                                        }
                                    }
                                    // Each child element of the root describes one firmware with
                                    // "version" and "url" attributes; the loop stops at the first
                                    // one newer than the device.
                                    if (txDoc != null) {
                                        Element rootEle = txDoc.getRootElement();
                                        Iterator iter;
                                        List<Element> childEle = rootEle.elements();
                                        if (childEle.size() > 0) {
                                            for (iter = childEle.iterator(); iter.hasNext(); ) {
                                                Element childTx = (Element) iter.next();
                                                String version = childTx.attributeValue("version");
                                                // For deviceType 13 the device is initialised and
                                                // queried for its version on every child visited. A
                                                // null device version skips the comparison, so that
                                                // child is never selected.
                                                if (deviceType==13 ) {
                                                    Odt_api api = Odt_api.getInstance();
                                                    api.odt_init(mUsbDevice, mUsbDevConn);
                                                    String dVersion = api.getVersion();
                                                    // Holds the version of the last child visited. After
                                                    // a successful break, that is the version shown in
                                                    // the "new firmware" text.
                                                    nextVersion=version;
                                                    if (dVersion != null) {
                                                        // A negative result means the device firmware is
                                                        // older than this entry. For example, device "1.2"
                                                        // against list "1.10" compares 2 with 10 and gives
                                                        // -1, so this entry's url is chosen.
                                                        if (compareVersions(dVersion, version) < 0) {
                                                            burnFileName = childTx.attributeValue("url");
                                                        }
                                                    }
                                                }
                                                // stop at the first newer firmware that has a download url
                                                if (burnFileName != null) {
                                                    complete = true;
                                                    break;
                                                }

                                            }
                                        }
                                    }
                                } catch (IOException | DocumentException e) {
                                    e.printStackTrace();
                                }
                                // Success stores the chosen URL before posting code 5, so the
                                // handler reads the new mBurnFilePath. Intermediate failures post
                                // nothing.
                                if (complete) {
                                    mBurnFilePath = burnFileName;
                                    progressHandler.obtainMessage(5, 0).sendToTarget();
                                } else if (count >= 3) {
                                    mBurnFilePath = "";
                                    progressHandler.obtainMessage(5, 1).sendToTarget();
                                }

                                if (complete == true) {
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            //这里操作消失progressDialog
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }
                            });

                        }
                    }.start();
                }
                break;
        }
    }

    /**
     * Compares dotted version strings part by part and returns negative, zero or positive like
     * Comparable.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing part counts as "0", so "1.2" and "1.2.0" compare equal.
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                // Numeric parts compare by value ("9" < "10"). If either part is not a number, the
                // parts are compared as strings instead, so "1.a" < "1.b".
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * startOtaProcess here pairs with finishOtaProcess in onDestroy; the OTA result helpers also
     * call finishOtaProcess, so it can run more than once per activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        OtaManager.startOtaProcess();

        // If the launch only brought an existing task to the front, this new instance closes at
        // once.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }

    }

    /**
     * Unregistering here undoes the registration in initData.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        OtaManager.finishOtaProcess();
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Runs on every resume, so the version text reflects the current intent's "lastVersion" extra;
     * with no extra it shows the not-found message.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        lastVersion = intent.getStringExtra("lastVersion");
        if (lastVersion != null) {
            mIsNeedUpdateText.setText(getString(R.string.empty_string) + "V" + lastVersion);
        } else {
            mIsNeedUpdateText.setText(getString(R.string.new_firmware_not_found));
        }
    }



    void showAttachedView(UsbDevice usbDevice) {
        int vid = usbDevice.getVendorId();
        int pid = usbDevice.getProductId();
        String product = usbDevice.getProductName();
        String mft = usbDevice.getManufacturerName();

    }

    /**
     * The connect button and info texts are not looked up in initView, so each use is guarded
     * against null here.
     */
    void showConnectFailed(String detail) {
        mOtaStartBtn.setEnabled(false);
        mOtaStartBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_disable));
        mOtaStartBtn.setTextColor(getResources().getColor(R.color.btnDisableTextColor));
        if (mConnectBtn != null) {
            mConnectBtn.setEnabled(true);
            mConnectBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_enable));
            mConnectBtn.setText(getString(R.string.usb_connect_btn));
            mConnectBtn.setTextColor(Color.WHITE);
        }
        if (mUsbDeviceText != null) mUsbDeviceText.setText(getString(R.string.usb_connect_failed) + detail);
        if (mvidinfo != null) mvidinfo.setText("N/A");
        if (mpidinfo != null) mpidinfo.setText("N/A");
        if (mFwVersionText != null) mFwVersionText.setText(getString(R.string.usb_no_connect));
        mIsNeedUpdateText.setText(getString(R.string.empty_string) + "V" + lastVersion);
        btn_dre.setEnabled(false);
        btn_dre.setText("DRE OPEN");
        btn_dre.setTextColor(getResources().getColor(R.color.btnDisableTextColor));
        btn_dre.setBackground(getDrawable(R.drawable.btn_connect_bg_disable));
    }

    /**
     * Shows the permission error in red in the info text and disables the start and DRE buttons.
     */
    void showConnectPermissionFailed(String detail) {
        mOtaStartBtn.setEnabled(false);
        mOtaStartBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_disable));
        mOtaStartBtn.setTextColor(getResources().getColor(R.color.btnDisableTextColor));
        mOtaInfoText.setTextColor(Color.RED);
        mOtaInfoText.setText("" + detail);
        mIsNeedUpdateText.setText(getString(R.string.empty_string) + "V" + lastVersion);
        btn_dre.setEnabled(false);
        btn_dre.setBackground(getDrawable(R.drawable.btn_connect_bg_disable));
    }

    /**
     * The start button is enabled and then disabled again, so it ends up disabled with isAutoMode
     * false. A later code-5 result with a found path re-enables it.
     */
    void showConnectedViewWithAudio() {
        mOtaResult.setVisibility(View.GONE);
        mOtaInfoText.setTextColor(getResources().getColor(R.color.greenColor));
        mOtaStartBtn.setEnabled(true);
        btn_dre.setText("DRE OFF");
        btn_dre.setTextColor(getResources().getColor(R.color.red));
        btn_dre.setBackground(getDrawable(R.drawable.btn_connect_bg_enable));
        btn_dre.setEnabled(true);
        isAutoMode = false;
        mOtaStartBtn.setEnabled(false);
        mOtaStartBtn.setTextColor(getResources().getColor(R.color.btnDisableTextColor));
        mOtaStartBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_disable));
        mOtaInfoText.setTextColor(getResources().getColor(R.color.greenColor));
        mOtaInfoText.setText(getString(R.string.connected));
    }

    /**
     * Marks the connection as live: green "Connected" text, start button enabled, the connect
     * button turned into a disconnect button, and DRE set to "DRE OFF".
     */
    void showConnectedViewWithCDC() {
        mOtaInfoText.setTextColor(getResources().getColor(R.color.greenColor));
        mOtaStartBtn.setEnabled(true);
        mConnectBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_enable));
        mConnectBtn.setText(getString(R.string.usb_diconnect_btn));
        mConnectBtn.setTextColor(Color.RED);
        mOtaInfoText.setTextColor(getResources().getColor(R.color.greenColor));
        mOtaInfoText.setText("Connected");
        btn_dre.setText("DRE OFF");
        btn_dre.setTextColor(getResources().getColor(R.color.red));
        btn_dre.setBackground(getDrawable(R.drawable.btn_connect_bg_enable));
        btn_dre.setEnabled(true);
    }

    /**
     * Resets both action buttons to disabled and shows the known version, or the not-found message
     * when no version was passed in.
     */
    void showDetachedView() {
        mOtaStartBtn.setEnabled(false);
        mOtaStartBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_disable));
        mOtaStartBtn.setTextColor(getResources().getColor(R.color.btnDisableTextColor));
        btn_dre.setEnabled(false);
        btn_dre.setText("DRE OPEN");
        btn_dre.setTextColor(getResources().getColor(R.color.btnDisableTextColor));
        btn_dre.setBackground(getDrawable(R.drawable.btn_connect_bg_disable));
        if (lastVersion != null) {
            mIsNeedUpdateText.setText(getString(R.string.empty_string) + "V" + lastVersion);
        } else {
            mIsNeedUpdateText.setText(getString(R.string.new_firmware_not_found));
        }

    }

    /**
     * Like showDetachedView but also writes the red "disconnected" status; the detach handler
     * calls both in sequence.
     */
    void showDisconeectView() {
        mOtaStartBtn.setEnabled(false);
        mOtaStartBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_disable));
        mOtaStartBtn.setTextColor(getResources().getColor(R.color.btnDisableTextColor));
        mOtaInfoText.setTextColor(Color.RED);
        btn_dre.setEnabled(false);
        btn_dre.setText("DRE OPEN");
        btn_dre.setTextColor(getResources().getColor(R.color.btnDisableTextColor));
        btn_dre.setBackground(getDrawable(R.drawable.btn_connect_bg_disable));
        mOtaInfoText.setText(getString(R.string.disconnected));
        mIsNeedUpdateText.setText(getString(R.string.empty_string) + "V" + lastVersion);
    }

    /**
     * Resets every device field to "N/A" or no-device text and leaves only the connect button
     * usable.
     */
    void showNoBesDevice() {
        mOtaStartBtn.setEnabled(false);
        mOtaStartBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_disable));
        mOtaStartBtn.setTextColor(getResources().getColor(R.color.btnDisableTextColor));
        mConnectBtn.setEnabled(true);
        btn_dre.setEnabled(false);
        btn_dre.setText("DRE OPEN");
        btn_dre.setTextColor(getResources().getColor(R.color.btnDisableTextColor));
        btn_dre.setBackground(getDrawable(R.drawable.btn_connect_bg_disable));
        mConnectBtn.setBackground(getDrawable(R.drawable.btn_connect_bg_enable));
        mConnectBtn.setText(getString(R.string.usb_connect_btn));
        mConnectBtn.setTextColor(Color.WHITE);
        mOtaInfoText.setTextColor(Color.RED);
        mOtaInfoText
                .setText("Automatic disconnection, judged as non-BES equipment ");
        mUsbDeviceText.setText(getString(R.string.usb_current_no_device));
        mvidinfo.setText("N/A");
        mpidinfo.setText("N/A");
        mFwVersionText.setText(getString(R.string.usb_no_connect));
    }

    /**
     * Shows the success result and ends the OTA process; reached through progressHandler code
     * OTA_DONE.
     */
    void showOTADone() {
        mOtaInfoText.setTextColor(getResources().getColor(R.color.greenColor));
        mOtaResult.setVisibility(View.VISIBLE);
        mOtaResult.setText(getString(R.string.success));
        OtaManager.finishOtaProcess();
    }

    /**
     * Reached through OTA_DONE_WITH_HAND, which XOtaThread posts when Odt_api.update returns 0.
     */
    void showOTADoneWithHand() {
        mOtaInfoText.setTextColor(getResources().getColor(R.color.greenColor));
        mOtaResult.setVisibility(View.VISIBLE);
        mOtaResult.setText(getString(R.string.success));
        OtaManager.finishOtaProcess();
    }

    /**
     * Shows a red failure message and ends the OTA process; the result code passed in does not
     * change the text.
     */
    void showOTAFailed(int result) {
        mOtaResult.setVisibility(View.VISIBLE);
        mOtaResult.setTextColor(Color.RED);
        mOtaResult.setText("Upgrade failed ");
        OtaManager.finishOtaProcess();
    }

    /**
     * EventBus's default thread mode delivers on the thread that posted the event; the UI calls in
     * these cases assume that thread is the main one.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {//接收订阅广播
        switch (event.what) {

            case DeviceEvent.EVENT_DEVICE_NO_PERMISSION:
                showConnectPermissionFailed(getString(R.string.usb_unauthorized));
                break;

            case DeviceEvent.EVENT_DEVICE_DETACHED:
                // Clearing the flag and removing pending UPDATE_UI messages stops the polling loop
                // and allows a new automatic OTA on the next connection.
                bOtaThreadStarted = false;
                progressHandler.removeMessages(UPDATE_UI);
                showDetachedView();
                // The download path survives a detach only for types 1, 9, 11 and 13, so a
                // reattached device of those types can reuse it. For type 14 it is cleared before
                // deviceType is reset to 0 on the next line.
                if (!(deviceType == 1 || deviceType == 9 || deviceType == 11 || deviceType == 13))
                    mBurnFilePath = null;
                deviceType = 0;
                mUsbDevice = null;
                mUsbDevConn = null;
                mDeviceDoc = null;
                showDisconeectView();
                break;
            case DeviceEvent.EVENT_DEVICE_CONNECTED:// 连接完成回调
                // Device lookup runs on its own thread; its results reach the UI only through
                // progressHandler code 6.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // Reset first, so if no device is found the early return leaves deviceType
                        // at 0 and the start button refuses to act.
                        deviceType = 0;
                        MBConnection devCon = MBDeviceManager.getInstance().getDevCon();
                        mUsbDevice=devCon==null?null:devCon.usbDevice;
                        mUsbDevConn=devCon==null?null:devCon.usbDeviceConnection;
                        LOG("onConnected ");
                        if (mUsbDevice == null) {
                            return;
                        }
                        String productName = mUsbDevice.getProductName();
                        String manufacture = mUsbDevice.getManufacturerName();
                        int vendorId = mUsbDevice.getVendorId();
                        int productId = mUsbDevice.getProductId();
                        String serialNumber= mUsbDevice.getSerialNumber();
                        deviceType = 13;
                        // this vid/pid pair is updated directly by the OTA thread
                        if (vendorId == 1638 && productId == 2184){
                            // Only this exact vendor/product pair becomes type 14; every other
                            // device stays 13.
                            deviceType = 14;
                        }

                        // Both branches show the connected view; only type 14 also starts
                        // XOtaThread automatically.
                        if (deviceType != 14) {
                            progressHandler.obtainMessage(6).sendToTarget();
                        } else {
                            progressHandler.obtainMessage(6).sendToTarget();
                            // Locking on the activity makes the check-and-set of bOtaThreadStarted
                            // atomic, so two connected events cannot both start an OTA thread.
                            synchronized (USBOtaActivity.this) {
                                if (!bOtaThreadStarted) {
                                    startOtaThread();
                                    bOtaThreadStarted = true;
                                }
                            }
                        }


                    }
                }.start();

                break;
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED:// 连接失败回调
                showConnectFailed("Connection failure USB connection is empty ");
                break;
        }
    }


    /**
     * The body is empty, so the LOG calls throughout the class write nothing.
     */
    void LOG(String str) {
    }

    /**
     * Worker that updates a type-14 device directly, without the firmware check or the
     * confirmation dialog. It ends by posting OTA_DONE_WITH_HAND or OTA_FAILED to progressHandler.
     */
    private class XOtaThread extends Thread {
        private static final int BUFFER_CAPACITY = 0x40;
        private final ByteBuffer mReassemblyBuffer = ByteBuffer.allocate(BUFFER_CAPACITY);
        /**
         * Set by signalShutdown together with an interrupt; run does not check it.
         */
        protected boolean shouldDie = false;

        public void run() {
            // deviceType is read when the thread runs, so a detach that resets it to 0 before then
            // makes the thread do nothing.
            if (deviceType == 14) {
                int res = -1;
                try {
                    // Fixed two-second pause before Odt_api is initialised with the stored device
                    // and connection.
                    SystemClock.sleep(2000L);
                    Odt_api api = Odt_api.getInstance();
                    api.odt_init(mUsbDevice, mUsbDevConn);
                    // With a stored download path, the firmware stream from that URL is passed to
                    // update; without one, update receives null.
                    if (mBurnFilePath != null) {
                        URL webUrl = new URL(mBurnFilePath);
                        URLConnection con = webUrl.openConnection();
                        InputStream is = con.getInputStream();
                        if (0 == api.update(USBOtaActivity.this,is))
                            res = 0;
                    } else {
                        if (0 == api.update(USBOtaActivity.this,null))
                            res = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // res stays -1 unless update returned 0, so an IOException or a non-zero return
                // both post OTA_FAILED with -1 in msg.obj.
                if (res == 0)
                    progressHandler.obtainMessage(OTA_DONE_WITH_HAND).sendToTarget();
                else
                    progressHandler.obtainMessage(OTA_FAILED, res).sendToTarget();
            }
        }

        /**
         * Sets the flag and interrupts the thread; startOtaThread calls this on the previous
         * worker before replacing it.
         */
        public void signalShutdown() {
            shouldDie = true;
            interrupt();
        }
    }



    /**
     * Asks the user to confirm before upgrading; the link callbacks open the agreement and privacy
     * screens without closing the dialog.
     */
    private void showProtocolDialog() {
        protocolDialog = new ProtocolDialog(this, getString(R.string.warning),
                getString(R.string.upgrade_warning),
                getString(R.string.ota_update_now),
                getString(R.string.ota_update_cancel),
                new ProtocolDialog.ProtocolDialogListener() {
                    @Override
                    public void onAgree() {
                        // Downloading runs off the main thread; a failure is reported through
                        // progressHandler code OTA_FAILED.
                        new Thread() {
                            public void run() {
                                File tmpfile = null;
                                try {
                                    URL webUrl = new URL(mBurnFilePath);
                                    URLConnection con = webUrl.openConnection();
                                    InputStream is = con.getInputStream();
                                    try {
                                        // The image is written to a temporary ".bin" file in the
                                        // app's default temp directory.
                                        tmpfile = File.createTempFile("tmp", ".bin");
                                        FileOutputStream fos = new FileOutputStream(tmpfile);
                                        try {
                                            byte[] buffer = new byte[1024];//存放数据
                                            int len;//每次读取的数据
                                            // Copies the stream in 1024-byte chunks until read
                                            // returns -1; the nested finally blocks close the file
                                            // and then the network stream even if a write fails.
                                            while ((len = is.read(buffer)) != -1) {
                                                fos.write(buffer, 0, len);
                                            }
                                        } finally {
                                            fos.close();
                                        }
                                    } finally {
                                        is.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    if (tmpfile != null) {
                                        tmpfile.delete();
                                        tmpfile = null;
                                    }
                                    progressHandler.obtainMessage(OTA_FAILED).sendToTarget();
                                }
                                // Runs only when the download finished; a type-13 device is
                                // initialised and switched into its update state.
                                if (tmpfile != null) {
                                    if (deviceType == 13) {
                                        Odt_api api = Odt_api.getInstance();
                                        api.odt_init(mUsbDevice, mUsbDevConn);
                                        api.toUpdateState();
                                    }
                                    // The temp file is deleted afterwards except for type 7.
                                    if (deviceType != 7)
                                        tmpfile.delete();
                                }
                            }
                        }.start();

                        // The dialog closes right after the download thread starts, without
                        // waiting for the result.
                        protocolDialog.dismiss();
                    }

                    @Override
                    public void onDisagree() {
                        protocolDialog.dismiss();
                    }

                    @Override
                    public void onUserAgreementClick() {
                        // The second argument, false, is passed to gotoNewUI the same way for both
                        // links.
                        gotoNewUI(UserProtocolActivity.class, false);
                    }

                    @Override
                    public void onPrivacyPolicyClick() {
                        gotoNewUI(PrivacyProtocolActivity.class, false);
                    }
                }
        );
        protocolDialog.show();
    }
}
