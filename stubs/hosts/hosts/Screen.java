// Test-side helper for the app's screens under Robolectric: runs the main looper until a condition
// holds (the app's HTTP replies arrive on worker threads and are posted to it), and reads the
// visible texts of a view tree, and taps its views as a finger would.
package hosts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynevan.musicbox.util.ClicksUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowSystemClock;

public final class Screen {

    private Screen() {
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets queued work and replies settle for the given time. */
    public static void settle(long millis) {
        waitFor(() -> false, millis);
    }

    /** The non-empty texts of the shown TextViews (buttons included) under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /**
     * The app's tap guard (ClicksUtil) is a static that outlives a test while Robolectric's clock
     * starts again for each one: it goes back to its start value, so that the first tap passes.
     */
    public static void tapGuardReset() {
        try {
            Field last = ClicksUtil.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, -500L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap: only on a shown, enabled view; the app's tap guard wants 500 ms between taps. */
    public static void tap(View v) {
        assertTrue("not shown: " + v, v.isShown());
        assertTrue("disabled: " + v, v.isEnabled());
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        v.performClick();
        settle(100);
    }

    public static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    /**
     * Taps the shown text under root (DialogX dialogs included): the touch lands on the text or,
     * when the text takes no clicks, on the row around it that does.
     */
    public static void tapText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view shows \"" + text + "\" in " + texts(root), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        tap(v);
    }

    /** The shown view under root whose text is text, the one drawn on top first, or null. */
    public static View findText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
