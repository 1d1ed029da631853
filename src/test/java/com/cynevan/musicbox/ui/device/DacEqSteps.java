package com.cynevan.musicbox.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.manager.device.cb.WPCBDataSender;
import com.cynevan.musicbox.ui.device.adapter.MBDataCallbackAdapter;
import com.cynevan.musicbox.ui.device.model.CustomEQDataRes;
import com.hjq.bar.TitleBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import hosts.BleBench;
import hosts.CloudServer;
import hosts.EqRoutes;
import hosts.Screen;
import hosts.UsbDevices;
import hosts.UsbStandIn;

/** Test-side steps of the EQ screens: the EQ tab reached as a user reaches it, tiles, editor cells, keypad, DialogX. */
final class DacEqSteps {

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private DacEqSteps() {
    }

    /**
     * Each test starts unplugged and signed out. The app's tap debounce keeps its last tap time in a
     * static field that outlives a test, while the test clock starts afresh: it starts afresh too.
     */
    static void fresh() {
        UsbDevices.reset();
        DeviceSteps.signedOut();
        Screen.tapGuardReset();
    }

    /** From the launcher: the recent device card, its home, the EQ grid item; returns the EQ container. */
    static Activity eqTab(UsbStandIn device) {
        DeviceSteps.connected(device);
        TabBarActivity tabs = open(TabBarActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabBarActivity.class));
        DeviceHomeActivity home;
        if (device.scheme() == 27) {
            // The CX31993 connects without the cloud; the user adds it on the scan page, which looks it up.
            assertTrue("add button", Screen.waitFor(() -> tabs.findViewById(R.id.device_add_floating_button).isShown(), 5000));
            Screen.tap(tabs, R.id.device_add_floating_button);
            Activity scan = follow(DeviceScanActivity.class);
            tapText(scan, "CX31993 Demo DAC");
            home = follow(DeviceHomeActivity.class);
        } else {
            assertTrue("recent device", Screen.waitFor(() -> tabs.findViewById(R.id.layout_recent_device).isShown(), 5000));
            Screen.tap(tabs, R.id.layout_recent_device);
            home = follow(DeviceHomeActivity.class);
        }
        assertTrue("EQ grid item", Screen.waitFor(() -> home.findViewById(R.id.item_eq).isShown(), 5000));
        Screen.tap(home, R.id.item_eq);
        boolean kt = device.scheme() == 17 || device.scheme() == 19 || device.scheme() == 22
                || device.scheme() == 23 || device.scheme() == 30 || device.scheme() == 999;
        return kt ? follow(DeviceKTDefaultActivity.class) : follow(DeviceDefaultActivity.class);
    }

    /** Switches the EQ tab to one of its pages by its title; returns that page's list. */
    static View page(Activity eqTab, int titleRes, int listId) {
        tapText(eqTab, DeviceSteps.string(titleRes));
        View list = eqTab.findViewById(listId);
        assertTrue(Screen.waitFor(list::isShown, 3000));
        return list;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        OPEN.add(c);
        return c.get();
    }

    /** The activity the last tap started, on top of the current one (which pauses); fails when another was started. */
    static <T extends Activity> T follow(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        if (!OPEN.isEmpty()) {
            OPEN.get(OPEN.size() - 1).pause();
        }
        return open(expected, intent);
    }

    /** Leaves the top activity (as when it finishes) and resumes the one below. */
    static void back() {
        ActivityController<?> top = OPEN.remove(OPEN.size() - 1);
        top.pause().stop().destroy();
        if (!OPEN.isEmpty()) {
            OPEN.get(OPEN.size() - 1).resume();
        }
        Screen.settle(100);
    }

    /** Closes every activity a test opened, so none observes the next test's device state. */
    static void closeAll() {
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            try {
                OPEN.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        OPEN.clear();
        DeviceSteps.closeAll();
    }

    /** Long-presses the list row under root that shows the text. */
    static void longPress(View root, String text) {
        waitText(root, text);
        View v = Screen.findText(root, text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        v.performLongClick();
        Screen.settle(300);
    }

    /** Searches the community list for the text. */
    static void search(Activity a, String text) {
        EditText input = a.findViewById(R.id.eq_search_input);
        input.setText(text);
        Screen.tap(a.findViewById(R.id.eq_search_button));
    }

    static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Waits until the text shows under the activity's window (its DialogX dialogs included). */
    static void waitText(Activity a, String text) {
        waitText(decor(a), text);
    }

    /** Waits until the text shows under root (e.g. one page's list). */
    static void waitText(View root, String text) {
        int[] next = {0};
        assertTrue("\"" + text + "\" not shown in " + Screen.texts(root),
                Screen.waitFor(() -> Screen.findText(root, text) != null || scroll(root, next), 8000));
    }

    /** A list shows only the rows that fit: scrolls it a row further each time (never reports a find). */
    private static boolean scroll(View root, int[] next) {
        if (root instanceof RecyclerView && ((RecyclerView) root).getAdapter() != null) {
            int count = ((RecyclerView) root).getAdapter().getItemCount();
            if (count > 0) {
                ((RecyclerView) root).scrollToPosition(next[0]++ % count);
            }
        }
        return false;
    }

    static void tapText(Activity a, String text) {
        tapText(decor(a), text);
    }

    static void tapText(View root, String text) {
        waitText(root, text);
        Screen.tapText(root, text);
    }

    /** Taps the view with this id inside the card (row) under root that shows the text. */
    static void tapInCard(View root, String text, int id) {
        waitText(root, text);
        Screen.tap(BleBench.inCard(root, text, id));
    }

    /** Picks the row that shows the text in a shown list (DialogX's BottomMenu). */
    static void pick(Activity a, String text) {
        View[] row = {null};
        assertTrue("no menu row \"" + text + "\" in " + Screen.texts(decor(a)),
                Screen.waitFor(() -> (row[0] = menuRow(decor(a), text)) != null, 8000));
        View v = row[0];
        // A tap as the finger makes it: DialogX's menu takes an item only after a touch down on the list.
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        float x = v.getLeft() + v.getWidth() / 2f;
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screen.settle(300);
    }

    /** The row of a shown list (AdapterView) under v that shows the text. */
    private static View menuRow(View v, String text) {
        if (!v.isShown() || !(v instanceof ViewGroup)) {
            return null;
        }
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i);
            View found = v instanceof AdapterView
                    ? (Screen.findText(child, text) != null ? child : null) : menuRow(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The band-th cell of an EQ table row (FreqControlView, QControlView, GainValueView...). */
    static TextView cell(View row, int band) {
        int n = 0;
        ViewGroup g = (ViewGroup) row;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof TextView) {
                if (n++ == band) {
                    return (TextView) g.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no cell " + band);
    }

    /** The latest Android dialog (the band editor, the keypad), shown. */
    static Dialog dialog() {
        Screen.settle(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        assertTrue("dialog not showing", d.isShowing());
        return d;
    }

    /** Types a value on the open keypad and confirms it; returns the keypad (closed unless refused). */
    static Dialog keypad(String value) {
        Dialog pad = dialog();
        // The sign key flips what is there, so the digits go first (they replace the shown value).
        for (char c : value.replace("-", "").toCharArray()) {
            pad.findViewById(c == '.' ? R.id.tv_key_dot : KEYS[c - '0']).performClick();
        }
        if (value.startsWith("-")) {
            pad.findViewById(R.id.tv_key_negative).performClick();
        }
        Screen.tap(pad.findViewById(R.id.tv_key_ok));
        return pad;
    }

    private static final int[] KEYS = {R.id.tv_key_0, R.id.tv_key_1, R.id.tv_key_2, R.id.tv_key_3, R.id.tv_key_4,
            R.id.tv_key_5, R.id.tv_key_6, R.id.tv_key_7, R.id.tv_key_8, R.id.tv_key_9};

    /** In the editor's band dialog: sets a band's gain through its keypad. */
    static void editGain(Activity editor, int band, String gain) {
        Screen.tap(cell(editor.findViewById(R.id.view_freq_control), band));
        Dialog bands = dialog();
        Screen.tap(cell(bands.findViewById(R.id.dialog_gain_value), band));
        keypad(gain);
        Screen.tap(bands.findViewById(R.id.dialog_btn_ok));
    }

    /** Types into the shown DialogX input (the name dialog) and taps its OK. */
    static void typeName(Activity a, String name) {
        assertTrue("no input shown", Screen.waitFor(() -> editText(decor(a)) != null, 5000));
        EditText e = editText(decor(a));
        e.setText(name);
        Screen.tapText(decor(a), DeviceSteps.string(R.string.ok));
    }

    static EditText editText(View v) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                EditText found = editText(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A custom EQ the signed-in user saved earlier (through the cloud's own route): the product's
     * preset frequencies with these gains, Q 0.75, peaking filters. Returns its id.
     */
    static int customEq(CloudServer server, UsbStandIn device, String name, double offset, double... gains) {
        EqRoutes.Eq preset = EqRoutes.of(server).presets(false, device.productId(), device.vendorId()).get(0);
        int n = preset.freqs.size();
        int[] freqs = new int[n];
        float[] g = new float[n];
        float[] qs = new float[n];
        int[] types = new int[n];
        for (int i = 0; i < n; i++) {
            freqs[i] = (int) Math.round(preset.freqs.get(i));
            g[i] = i < gains.length ? (float) gains[i] : 0f;
            qs[i] = 0.75f;
            types[i] = preset.filterTypes.get(i);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("pid", String.format("0x%04X", device.productId()));
        body.put("vid", String.format("0x%04X", device.vendorId()));
        body.put("freqs", freqs);
        body.put("gains", g);
        body.put("qs", qs);
        body.put("filterTypes", types);
        body.put("offset", (float) offset);
        body.put("eqNameCn", name);
        body.put("eqNameEn", name);
        int[] id = {0};
        CloudEQAPI.getInstance().uploadCustomEQ(body, new OnCloudListener<CustomEQDataRes>() {
            @Override
            public void onCloudResponse(CustomEQDataRes res) {
                id[0] = res.getData().getId();
            }

            @Override
            public void onCloudError(int code, String msg) {
                id[0] = -1;
            }
        });
        assertTrue("custom EQ saved", Screen.waitFor(() -> id[0] > 0, 5000));
        return id[0];
    }

    /** Drags a seek bar (the editor's offset) to a step and lets go, as a finger does. */
    static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onStopTrackingTouch(bar);
        Screen.settle(100);
    }

    /** The title bar's right icon (share). */
    static void tapShare(Activity a) {
        Screen.tap(((TitleBar) a.findViewById(R.id.titlebar)).getRightView());
    }

    /** Fills the share dialog's title and description and confirms it. */
    static void shareAs(Activity a, String title, String description) {
        assertTrue("share dialog", Screen.waitFor(() -> a.findViewById(R.id.device_eq_share_title) != null
                && a.findViewById(R.id.device_eq_share_title).isShown(), 8000));
        ((EditText) a.findViewById(R.id.device_eq_share_title)).setText(title);
        ((EditText) a.findViewById(R.id.device_eq_description)).setText(description);
        tapText(a, DeviceSteps.string(R.string.sure));
    }

    /** Waits for the device to hold bands of these gains (its SDK writes on a worker), then checks them. */
    static void awaitGains(double[] expected, Supplier<List<UsbStandIn.Band>> bands) {
        Screen.waitFor(() -> sameGains(expected, bands.get()), 5000);
        assertGains(expected, bands.get());
    }

    /** The gain of one filter as the device reports it to the app's EQ read (ADC or DAC), in dB. */
    static double readGain(boolean adc, int filter) {
        AtomicReference<byte[]> reply = new AtomicReference<>();
        MBDataCallbackAdapter callback = new MBDataCallbackAdapter() {
            @Override
            public void onMBDataReadResult(int cmd, int status, byte[] data) {
                reply.set(data);
            }
        };
        if (adc) {
            WPCBDataSender.getInstance().readAdcEQData(filter, callback);
        } else {
            WPCBDataSender.getInstance().readEQData(filter, callback);
        }
        await("EQ read", () -> reply.get() != null);
        return (short) ((reply.get()[32] & 0xFF) | (reply.get()[33] << 8)) / 256.0;
    }

    /** A paged share list (online or my shares) of over 10 and up to 20: page 1 (10), scrolled to its end page 2, the last; each share once. */
    static void pagedToEnd(RecyclerView list, int all) {
        await("first page", () -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        await("last page", () -> list.getAdapter().getItemCount() == all);
        list.scrollToPosition(all - 1);
        Screen.settle(1000);
        assertEquals("each share once", all, list.getAdapter().getItemCount());
    }

    static void await(String what, BooleanSupplier condition) {
        assertTrue(what, Screen.waitFor(condition, 5000));
    }

    private static boolean sameGains(double[] expected, List<UsbStandIn.Band> bands) {
        if (bands.size() != expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (Math.abs(expected[i] - bands.get(i).gain) > 0.01) {
                return false;
            }
        }
        return true;
    }

    private static void assertGains(double[] expected, List<UsbStandIn.Band> bands) {
        assertEquals("bands " + bands, expected.length, bands.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("band " + i + " of " + bands, expected[i], bands.get(i).gain, 0.01);
        }
    }
}
