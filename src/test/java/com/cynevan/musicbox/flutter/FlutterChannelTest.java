/*
 * Drives the AI page's method channels the way its Dart side does, by dispatching MethodCalls
 * straight into the page's FlutterEngine and recording each answer in a Reply. Each test opens the
 * page through FlutterEngineManager.openAiPage and builds the activity from the intent that call
 * started; closePage then takes that activity through the rest of its lifecycle. The small map
 * builders shape the arguments Dart would send. The EQ tests need a connected USB DAC that has
 * been looked up in the cloud first. The pay tests install the WeChatApp helper, or deliberately
 * leave it out, and play the user's trip to WeChat and back by pausing and resuming the page.
 */
package com.cynevan.musicbox.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.ui.device.DeviceEQSettingActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;
import hosts.UsbStandIn;
import hosts.WeChatApp;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The AI page's channels, called as its Dart side calls them: pay, audition and the EQ
 * editor on com.cynevan.musicbox/flutter, install and the store on version, and the WeChat Pay
 * result coming back through WXPayEntryActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class FlutterChannelTest {

    // Shared by every test in the class, created and started once before them and shut down once
    // after them.
    private static CloudServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudServer();
        server.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        server.shutdown();
    }

    /** What Dart gets back from one call. */
    private static final class Reply implements MethodChannel.Result {
        /**
         * Set by each of the three callbacks, so a reply that never came can be told apart from a
         * success whose value was null.
         */
        boolean answered;
        Object value;
        /**
         * Holds the error code, or "notImplemented"; it stays null after a success.
         */
        String error;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            error = errorCode;
            // On an error the message goes into value, which is why tests cast value to a String
            // to read it.
            value = errorMessage;
        }

        @Override
        public void notImplemented() {
            answered = true;
            error = "notImplemented";
        }

        @SuppressWarnings("unchecked")
        Object get(String key) {
            // Only valid after a success whose value was a map: an error leaves a String here and
            // the cast fails, and a reply that never came leaves null and the lookup throws.
            return ((Map<String, Object>) value).get(key);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // Both fields are set only by openPage, so page stays null in a test that never opens the
    // page, and closePage then has nothing to tear down.
    private ActivityController<AiFlutterActivity> page;
    private FlutterEngine engine;

    @Before
    public void unplugged() {
        // Runs before every test so that USB devices attached in an earlier test do not carry over
        // into this one.
        UsbDevices.reset();
    }

    @After
    public void closePage() {
        if (page != null) {
            // Takes the page through pause, stop and destroy so its engine and receivers do not
            // outlive the test.
            page.pause().stop().destroy();
        }
    }

    /** Opens the AI page as the device home does, on a new engine. */
    private void openPage() {
        // Robolectric records activities started from the application instead of launching them,
        // so the intent is read back and built by hand, keeping whatever extras openAiPage put on
        // it.
        FlutterEngineManager.getInstance().openAiPage(app, new HashMap<>());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AiFlutterActivity.class.getName(), intent.getComponent().getClassName());
        page = Robolectric.buildActivity(AiFlutterActivity.class, intent).setup();
        engine = page.get().getFlutterEngine();
    }

    /** Calls a method as Dart does and runs the main looper once. */
    private Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The handler may post work to the main looper, so a single idle lets it finish; a method
        // that waits for a later event, such as WeChat's result, is still unanswered when this
        // returns.
        engine.getDartExecutor().dispatchMethodCall(channel, new MethodCall(method, arguments), reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        // Pairs each even index with the value that follows it: map("a", 1) gives {a=1}. An
        // odd-length argument list throws on its last key, and a key that is not a String fails
        // the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /** A voice reply of the AI page carrying a recommended EQ. */
    private static Map<String, Object> reply(Map<String, Object> eq) {
        // Wraps the EQ under "eq" in a voice reply with replyType 1 and messageId "m-1", the shape
        // the page's Dart side passes to both EQ methods.
        return map("replyType", 1, "messageId", "m-1", "eq", eq);
    }

    private static Map<String, Object> wxPay(Object... keyValues) {
        // Nests the WeChat order fields under payParams, next to channel "wechat".
        return map("channel", "wechat", "payParams", map(keyValues));
    }

    private static CbDevice connectedDac() {
        CbDevice dac = UsbDevices.attach(21);
        MBDeviceManager m = MBDeviceManager.getInstance();
        // Waits for up to 10000 ms until the manager reports a connection, the DAC is open and the
        // cloud's product info is stored, so the page's calls then find a device that is fully
        // connected and looked up.
        assertTrue(Screen.waitFor(() -> m.curDeviceIsConnected() && dac.isOpen()
                && CloudAPI.getInstance().getStoredProductInfo() != null, 10000));
        return dac;
    }

    @Test
    public void startPreviewAuditionsTheEqOnTheDevice() {
        CbDevice dac = connectedDac();
        openPage();

        // The parallel lists describe three bands, one per index: band 0 is 100 Hz, +4.5 dB, Q
        // 0.7, and band 2 is 8000 Hz, +2.0 dB, Q 2.0.
        Reply r = call(FlutterEngineManager.CHANNEL_APP, "startPreview", reply(map(
                "tag", 6, "offset", 2,
                "freqs", Arrays.asList(100, 1000, 8000),
                "gains", Arrays.asList(4.5, -3.0, 2.0),
                "qs", Arrays.asList(0.7, 1.0, 2.0),
                "filterTypes", Arrays.asList(2, 2, 2))));

        // The call answers true straight away, while the bands reach the device later, so the test
        // polls for up to 3000 ms until at least three have been written.
        assertEquals(true, r.value);
        assertTrue(Screen.waitFor(() -> dac.eqBands().size() >= 3, 3000));
        List<UsbStandIn.Band> bands = dac.eqBands();
        // The bands arrive on the device in list order, so index 0 and index 2 match the first and
        // last entries sent.
        assertEquals(100, bands.get(0).freq);
        assertEquals(4.5, bands.get(0).gain, 0.01);
        assertEquals(8000, bands.get(2).freq);
        assertEquals(2.0, bands.get(2).q, 0.01);
    }

    @Test
    public void openEqDetailOpensTheEditorOnTheEq() {
        connectedDac();
        openPage();

        Reply r = call(FlutterEngineManager.CHANNEL_APP, "openEQDetail", reply(map(
                "id", 41, "tag", 6, "eqNameCn", "温暖人声", "eqNameEn", "Warm vocal", "offset", 1,
                "freqs", Arrays.asList(100, 1000, 8000),
                "gains", Arrays.asList(4.5, -3.0, 2.0),
                "qs", Arrays.asList(0.7, 1.0, 2.0))));

        assertEquals(true, r.value);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceEQSettingActivity.class.getName(), editor.getComponent().getClassName());
        // The EQ's id 41 reaches the editor as eq_id and its tag 6 as eq_index.
        assertEquals(41, editor.getIntExtra("eq_id", 0));
        assertEquals(6, editor.getIntExtra("eq_index", 0));
        DeviceEQSettingActivity shown = Robolectric.buildActivity(DeviceEQSettingActivity.class, editor).setup().get();
        assertTrue(Screen.texts(shown.getWindow().getDecorView()).contains("Warm vocal"));
        // The editor stays open with these extras and shows the English name it was given.
        assertFalse(shown.isFinishing());
    }

    @Test
    public void weChatPayIsReportedUnpaid() {
        // WeChat is installed before the page opens.
        WeChatApp weChat = WeChatApp.install();
        openPage();

        Reply r = call(FlutterEngineManager.CHANNEL_APP, "nativePay", wxPay("partnerId", "1900000109",
                "prepayId", "wx201410272009395522657a690389285100", "nonceStr", "5K8264ILTKCH16CQ",
                "timeStamp", "1412000000", "sign", "C380BEC2BFD727A4B6845133519F3AD6"));
        // The pay call holds its answer until WeChat returns a result.
        assertFalse(r.answered);

        WeChatApp.Request request = weChat.receive();
        // The request WeChat receives carries the prepayId exactly as Dart sent it.
        assertEquals("wx201410272009395522657a690389285100", request.pay().prepayId);
        // Pausing, delivering the result and then resuming plays the user leaving for WeChat and
        // coming back; the idle afterwards lets the page answer Dart.
        page.pause();
        request.unpaid();
        page.resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(r.answered);
        assertEquals("wechat", r.get("channel"));
        // An unpaid result is reported with code "-1" and success false, on the channel the call
        // was made on.
        assertEquals("-1", r.get("code"));
        assertEquals(false, r.get("success"));
    }

    @Test
    public void weChatPayEndsCancelledOrUnknownWithoutAPayment() {
        WeChatApp weChat = WeChatApp.install();
        openPage();
        // The same order is used for both calls below.
        Object[] order = {"partnerId", "1900000109", "prepayId", "wx-prepay-2", "nonceStr", "n2",
                "timeStamp", "1412000001", "sign", "S2"};

        Reply cancelled = call(FlutterEngineManager.CHANNEL_APP, "nativePay", wxPay(order));
        page.pause();
        weChat.receive().cancel();
        page.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancel in WeChat is reported with code "-2".
        assertEquals("-2", cancelled.get("code"));

        // WeChat comes back without a result: after the grace time Dart hears "unknown".
        Reply silent = call(FlutterEngineManager.CHANNEL_APP, "nativePay", wxPay(order));
        weChat.receive();
        page.pause();
        page.resume();
        // With no result after the resume, nothing is answered at 2900 ms but an answer has come
        // by 3100 ms, so the grace time ends somewhere between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(silent.answered);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("unknown", silent.get("code"));
        assertEquals(false, silent.get("success"));
    }

    @Test
    public void payIsRefusedWithMissingParametersOrWithoutWeChat() {
        openPage();

        // The prepayId is left out here; the call fails with BAD_ARGS and the message names the
        // missing field.
        Reply noPrepay = call(FlutterEngineManager.CHANNEL_APP, "nativePay",
                wxPay("partnerId", "1900000109", "nonceStr", "n3", "timeStamp", "1412000002", "sign", "S3"));
        assertEquals("BAD_ARGS", noPrepay.error);
        assertTrue(((String) noPrepay.value).contains("prepayId"));

        // With no payParams at all the call also fails with BAD_ARGS.
        Reply noParams = call(FlutterEngineManager.CHANNEL_APP, "nativePay", map("channel", "wechat"));
        assertEquals("BAD_ARGS", noParams.error);

        // This test never installs WeChatApp, so even a complete order is refused with
        // WX_NOT_INSTALLED and nothing is started.
        Reply noWeChat = call(FlutterEngineManager.CHANNEL_APP, "nativePay", wxPay("partnerId", "1900000109",
                "prepayId", "wx-prepay-3", "nonceStr", "n3", "timeStamp", "1412000002", "sign", "S3"));
        assertEquals("WX_NOT_INSTALLED", noWeChat.error);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alipayWithoutTheAlipayAppIsReportedUnpaid() {
        // Without the Alipay app the SDK would turn to its gateway; no connection but loopback may
        // leave the test. Within its first 3 s of uptime (the emulated clock here) the SDK answers
        // 5000 at once without trying.
        ProxySelector before = ProxySelector.getDefault();
        // Loopback connections go direct, so the cloud server still answers; every other host is
        // sent through a SOCKS proxy on loopback port 9, so any such attempt fails locally.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            openPage();
            Reply r = call(FlutterEngineManager.CHANNEL_APP, "nativePay", map("channel", "alipay",
                    "payParams", map("orderString", "app_id=2021000000000001&method=alipay.trade.app.pay"
                            + "&biz_content=%7B%22out_trade_no%22%3A%22T1%22%7D&sign=abc")));

            // The Alipay answer can come later than the single idle in call, so it is polled for
            // up to 5000 ms.
            assertTrue(Screen.waitFor(() -> r.answered, 5000));
            assertEquals("alipay", r.get("channel"));
            assertEquals(false, r.get("success"));
            // Only a successful code is ruled out, since the exact code the SDK returns for an
            // unpaid order is not pinned down.
            assertNotEquals("9000", r.get("code"));
        } finally {
            // The default selector is put back whether the test passes or fails, so later tests
            // connect normally.
            ProxySelector.setDefault(before);
        }
    }

    @Test
    public void installAndStoreOpenTheirIntents() throws Exception {
        openPage();
        // The file sits in the app's cache directory, which the FileProvider URI checked below
        // maps under "cache".
        File apk = new File(app.getCacheDir(), "musicbox-2.5.0.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }

        // The install call takes the APK's file path and starts a view intent for the package
        // installer.
        Reply install = call(FlutterEngineManager.CHANNEL_VERSION, "install", map("path", apk.getPath()));
        assertTrue(install.answered);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.cynevan.musicbox.fileprovider/cache/musicbox-2.5.0.apk",
                installer.getDataString());
        // The installer gets read permission on the content URI, since it cannot open the app's
        // cache directory directly.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // jumpAppStore takes no arguments and opens the market page for the app's own package id.
        Reply store = call(FlutterEngineManager.CHANNEL_VERSION, "jumpAppStore", null);
        assertTrue(store.answered);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.cynevan.musicbox", market.getDataString());
    }
}
