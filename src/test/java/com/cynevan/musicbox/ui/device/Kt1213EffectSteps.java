package com.cynevan.musicbox.ui.device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.data.api.CloudEffectAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.effect.SaveCustomEffectReq;
import com.cynevan.musicbox.data.api.bean.effect.SaveEffectRes;
import com.cynevan.musicbox.ui.device.kt1213.DeviceKT1213EffectFragment;
import com.cynevan.musicbox.ui.device.kt1213.KT1213AuditionHelper;
import com.melnemex.sdk.kt1213mt2000.model.WpEffectParams;

import org.robolectric.RuntimeEnvironment;

import hosts.Kt1213Device;
import hosts.Screen;

/**
 * Test-side steps of the KT1213 / MT2000 effect screens: the sound modes on the device home, the
 * four effect lists behind "Original", the editor's module rows, and what the device holds.
 */
final class Kt1213EffectSteps {

    private Kt1213EffectSteps() {
    }

    /** From the launcher: the recent device card opens the home with its sound modes. */
    static DeviceHomeActivity home(Kt1213Device device) {
        DeviceSteps.connected(device);
        TabBarActivity tabs = DacEqSteps.open(TabBarActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabBarActivity.class));
        assertTrue("recent device", Screen.waitFor(() -> tabs.findViewById(R.id.layout_recent_device).isShown(), 5000));
        Screen.tap(tabs, R.id.layout_recent_device);
        DeviceHomeActivity home = DacEqSteps.follow(DeviceHomeActivity.class);
        assertTrue("sound modes", Screen.waitFor(() -> home.findViewById(R.id.tv_sound_mode_original).isShown(), 5000));
        return home;
    }

    /** "Original" on the home: the device goes to effect 0 and the effect lists open. */
    static DeviceControlsActivity effects(Kt1213Device device) {
        return effects(home(device));
    }

    static DeviceControlsActivity effects(DeviceHomeActivity home) {
        Screen.tap(home.findViewById(R.id.tv_sound_mode_original));
        return started(DeviceControlsActivity.class);
    }

    /** Waits until the app starts an activity, then builds it on top (fails when another one was started). */
    static <T extends Activity> T started(Class<T> type) {
        assertTrue("nothing started, expected " + type.getSimpleName(), Screen.waitFor(
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        T a = DacEqSteps.follow(type);
        Screen.settle(300);
        return a;
    }

    private static final int[] TITLES = {R.string.device_eq_class_default, R.string.device_eq_class_custom,
            R.string.device_eq_class_online, R.string.device_eq_class_share};

    /** Switches the EQ tab to list 1 preset, 2 custom, 3 online or 4 my shares; returns that list. */
    static RecyclerView list(FragmentActivity page, int type) {
        DacEqSteps.tapText(page, DeviceSteps.string(TITLES[type - 1]));
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof DeviceEQPageFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (c instanceof DeviceKT1213EffectFragment && c.getArguments().getInt("arg_type") == type) {
                        return c.getView().findViewById(R.id.recycler_view_kt1213_effect);
                    }
                }
            }
        }
        throw new AssertionError("no effect list " + type);
    }

    /** The editor's tab arrows until the module with this name shows. */
    static void module(Activity editor, int nameRes) {
        String name = DeviceSteps.string(nameRes);
        TextView title = editor.findViewById(R.id.kt1213_tab_title);
        for (int i = 0; i < 6 && !name.contentEquals(title.getText()); i++) {
            Screen.tap(editor, R.id.kt1213_tab_next);
        }
        assertTrue("module " + name, name.contentEquals(title.getText()));
    }

    /** The row (child of the shown panel's list) that shows the label. */
    static View row(Activity editor, String label) {
        View v = Screen.findText(editor.findViewById(R.id.kt1213_module_container), label);
        assertNotNull("no row \"" + label + "\"", v);
        while (((View) v.getParent()).getId() != R.id.kt1213_panel_container) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Drags the slider under the labelled stepper row to a value, as a finger lets go. */
    static void slide(Activity editor, String label, double value, double min, double step) {
        View row = row(editor, label);
        ViewGroup list = (ViewGroup) row.getParent();
        SeekBar bar = list.getChildAt(list.indexOfChild(row) + 1).findViewById(R.id.kt1213_row_slider);
        DacEqSteps.drag(bar, (int) Math.round((value - min) / step));
    }

    /** Taps the switch of a switch row. */
    static void toggle(Activity editor, String label) {
        Screen.tap(row(editor, label).findViewById(R.id.kt1213_row_switch_image));
    }

    /** Signed little-endian 16 bits of a parameter block. */
    static int i16(byte[] block, int offset) {
        return (short) ((block[offset] & 0xFF) | (block[offset + 1] << 8));
    }

    /** The byte at an offset of a parameter block; -1 while nothing was written to it. */
    static int u8(Kt1213Device device, int tag, int offset) {
        byte[] b = device.params(tag);
        return b == null ? -1 : b[offset] & 0xFF;
    }

    /**
     * A custom effect the signed-in user saved earlier through the cloud: the product defaults
     * with these EQ gains. Returns its device slot (tag).
     */
    static int customEffect(Kt1213Device device, String name, float... gains) {
        KT1213AuditionHelper.Params p = KT1213AuditionHelper.defaultParams(false);
        System.arraycopy(gains, 0, p.gains, 0, gains.length);
        WpEffectParams params = new WpEffectParams();
        params.volumeParams = p.volumeParams;
        params.surroundReverParams = p.surroundParams;
        params.eqParams = KT1213AuditionHelper.buildEqParams(p);
        params.virtualBassParams = p.vbParams;
        params.limiterParams = p.limiterParams;
        String pid = String.format("0x%04X", device.productId());
        String vid = String.format("0x%04X", device.vendorId());
        int[] tag = {0};
        CloudEffectAPI.getInstance().saveCustomEffect(new SaveCustomEffectReq(params, name, name, pid, vid),
                new OnCloudListener<SaveEffectRes>() {
                    @Override
                    public void onCloudResponse(SaveEffectRes res) {
                        tag[0] = res.getData() != null && res.getData().getTag() != null ? res.getData().getTag() : -1;
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        tag[0] = -1;
                    }
                });
        assertTrue("custom effect saved", Screen.waitFor(() -> tag[0] != 0, 5000));
        return tag[0];
    }
}
