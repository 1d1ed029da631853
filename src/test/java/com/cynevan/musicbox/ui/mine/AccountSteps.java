package com.cynevan.musicbox.ui.mine;

import static hosts.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.ui.mine.model.LoginRes;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import hosts.Screen;

/** Test-side steps of the account screens: open, type, tap, read, as a user works them. */
final class AccountSteps {

    private AccountSteps() {
    }

    /**
     * No stored user and no token, as after a fresh install. The app's singletons and statics
     * outlive a test while Robolectric's clock starts again, so the tap guard is reset too.
     */
    static void loggedOut() {
        Screen.tapGuardReset();
        CloudAPI.getInstance().setAccessToken("");
        AppManager.getInstance().setAccessToken("");
        UserManager.getInstance().clearUser();
    }

    /** Signs in through CloudAPI as the app does and waits until the profile is stored. */
    static void signedIn(String email, String password) {
        boolean[] failed = new boolean[1];
        CloudAPI.getInstance().signinWithEmail(email, password, new OnCloudListener<LoginRes>() {
            @Override
            public void onCloudResponse(LoginRes res) {
            }

            @Override
            public void onCloudError(int code, String msg) {
                failed[0] = true;
            }
        });
        assertTrue("sign-in of " + email, Screen.waitFor(() -> failed[0] || UserManager.getInstance().isUserLoggedIn(), 10000));
        assertFalse("sign-in of " + email + " refused", failed[0]);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's tab bar showing the Mine tab. */
    static TabBarActivity mineTab() {
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_mine);
        Screen.settle(300);
        return tabs;
    }

    /** The name (or the login prompt) the Mine tab's header shows. */
    static String mineHeader(Activity tabs) {
        return ((TextView) tabs.findViewById(R.id.user_nickname)).getText().toString();
    }

    /** Builds and shows the activity that the last tap started; fails when another one was started. */
    static <T extends Activity> T follow(Class<T> expected) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("nothing was started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Waits for a toast with this text. */
    static boolean toastShows(String text) {
        return Screen.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    static String string(int id) {
        return app().getString(id);
    }

    /**
     * What a QR image says, read as another client's camera would. The image is a clean rendered
     * code, so the reader is told so: without that, ZXing's finder misses a few codes in a thousand.
     */
    static String readQr(Bitmap bitmap) throws Exception {
        return readQr(bitmap, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
    }

    private static String readQr(Bitmap bitmap, Map<DecodeHintType, ?> hints) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
    }

    /**
     * A QR image of this text, with a white margin, as a screen shows it. A few codes in a thousand
     * are missed by ZXing's finder, which a photo's reader uses, so the first mask pattern whose
     * image a hint-free read gets back is taken.
     */
    static Bitmap qrImage(String text) throws Exception {
        for (int mask = 0; ; mask++) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                    Collections.singletonMap(EncodeHintType.QR_MASK_PATTERN, mask));
            Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    bitmap.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            try {
                if (mask == 7 || text.equals(readQr(bitmap, Collections.emptyMap()))) {
                    return bitmap;
                }
            } catch (ReaderException missed) {
                // the next mask
            }
        }
    }

    /** Lets a code button's 60 s countdown run out, as a user waits for it. */
    static void waitOutCountdown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    /** A settings row (ModuleCommonTextText) takes taps on its right-hand area. */
    static void tapSettingsRow(Activity a, int rowId) {
        tap(a.findViewById(rowId).findViewById(R.id.clickable_area));
    }
}
