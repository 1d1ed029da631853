// The start: runs the app as Android does, under Robolectric, against the cloud stand-in on
// loopback. It launches the manifest's LAUNCHER intent (the App application, then its activity),
// lets the main looper run and prints the screen's visible texts; in native graphics
// (-Drobolectric.graphicsMode=NATIVE) it also writes a screenshot to target/start.png. Not a
// test: it asserts nothing. Run with `mvn -q test -Dtest=Start`; with -Dstart.usb=<scheme> (e.g.
// 21) the USB stand-in of that scheme is plugged in before the launch as Android does, without
// permission (the app looks its product up), then connected as a tap on it connects it, and the
// app's permission dialog is answered yes (see UsbDevices); with -Dstart.ota=<scheme> an
// upgradable KT card of that scheme, and with -Dstart.otaboot=<scheme> a device in its boot
// loader that waits for the firmware of that scheme's product (see OtaDevice); with
// -Dstart.ble=<bp1532|dah8972|cube01> Bluetooth is on, the app's Bluetooth permissions are
// granted and that chip's BLE stand-in advertises, ready to be scanned (see BlePeripheral).
package hosts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cynevan.musicbox.manager.device.MBDeviceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class Start {

    private static CloudServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudServer();
        server.start();
        System.setProperty("musicbox.baseUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        server.shutdown();
    }

    @Test
    public void start() throws Exception {
        Integer usbScheme = Integer.getInteger("start.usb");
        if (usbScheme != null) {
            UsbDevices.attach(usbScheme, false);
            Screen.settle(1500);
            // The connect that a tap on the device starts (Add device, My devices), then the system's dialog.
            MBDeviceManager.getInstance().connectDevice(RuntimeEnvironment.getApplication());
            UsbDevices.answerPermission(true);
            Screen.settle(1500);
        }
        Integer otaScheme = Integer.getInteger("start.ota");
        if (otaScheme != null) {
            OtaDevice.attachKt(otaScheme);
            Screen.settle(1500);
        }
        Integer bootScheme = Integer.getInteger("start.otaboot");
        if (bootScheme != null) {
            OtaDevice.attachBootLoader(bootScheme);
            Screen.settle(1500);
        }
        String bleChip = System.getProperty("start.ble");
        if (bleChip != null) {
            BleBench.phoneReady();
            BlePeripheral ble = "bp1532".equals(bleChip) ? new Bp1532Peripheral()
                    : "dah8972".equals(bleChip) ? new Dah8972Peripheral()
                    : "cube01".equals(bleChip) ? new Cube01Peripheral() : null;
            if (ble == null) {
                throw new IllegalArgumentException("start.ble is bp1532, dah8972 or cube01: " + bleChip);
            }
            ble.powerOn();
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        Screen.settle(Long.getLong("start.millis", 4000));

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + main.getName() + " on " + server.baseUrl());
        for (String text : Screen.texts(root)) {
            System.out.println(text);
        }
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/start.png");
    }
}
