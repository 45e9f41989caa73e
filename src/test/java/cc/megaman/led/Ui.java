package cc.megaman.led;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import cc.megaman.led.database.LBGroup;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.host.AppHost;
import cc.megaman.led.host.StandInBulb;
import cc.megaman.led.view.LightBulbCell;
import cc.megaman.led.view.OneLineEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the app's screens in tests: finds rows and views, clicks, answers dialogs, types names.
 */
public final class Ui {

    private Ui() {
    }

    public static String address(int n) {
        // For example, n = 1 gives C4:7C:8D:00:01:11.
        return String.format("C4:7C:8D:00:%02X:%02X", n, 0x10 + n);
    }

    /** A stand-in bulb at address(n), whose ID and password bytes are derived from n. */
    public static StandInBulb bulb(int n) {
        return new StandInBulb(address(n), "LED Bulb",
                new byte[]{1, 2, 3, 4, 5, (byte) n}, new byte[]{(byte) (0xA0 + n), 0, (byte) 0xFF, 17, 42, (byte) n});
    }

    /** The name the app gives bulb(n) on its first scan. */
    public static String name(int n) {
        // For example, n = 1 gives "Bulb 1101", which is the last two bytes of address(1) in
        // reverse order.
        return String.format("Bulb %02X%02X", 0x10 + n, n);
    }

    /** Toggles Bluetooth on the All Lamps row of each bulb(n). */
    public static void toggleBluetooth(AppHost host, int... bulbs) {
        for (int n : bulbs) {
            click(host, row(host, LightBulbCell.class, name(n)).bluetooth);
        }
    }

    /** A saved group with its four scenes and the given bulbs. */
    public static LBGroup group(String name, LightBulb... bulbs) {
        LBGroup group = LBGroup.newGroup(RuntimeEnvironment.getApplication());
        group.name = name;
        group.save();
        group.addLightBulbs(bulbs);
        return group;
    }

    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself counts. The order is depth first with each parent before its children.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The innermost shown view of the given type whose first name view reads name. */
    public static <T extends ViewGroup> T row(AppHost host, Class<T> type, String name) {
        T found = null;
        // The last match is kept. In this order a nested match comes after its parent, so the
        // innermost row wins.
        for (T row : all(host.activity.getWindow().getDecorView(), type)) {
            TextView nameView = row.findViewById(R.id.textview_name);
            if (nameView != null && nameView.getText().toString().equals(name)) {
                found = row;
            }
        }
        if (found == null) {
            throw new AssertionError("no row " + name);
        }
        return found;
    }

    public static String title(AppHost host) {
        return ((TextView) host.activity.findViewById(R.id.textview_title)).getText().toString();
    }

    public static void click(AppHost host, View view) {
        // Idling runs the work the click posted, so checks right after a click see its effects.
        view.performClick();
        host.idle();
    }

    public static void click(AppHost host, int id) {
        click(host, host.activity.findViewById(id));
    }

    public static void openTab(AppHost host, int index) {
        click(host, ((TabWidget) host.activity.findViewById(android.R.id.tabs)).getChildTabViewAt(index));
    }

    public static AlertDialog dialog() {
        // A TimePickerDialog is an AlertDialog, so this also returns the time picker.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static CharSequence dialogMessage() {
        return shadowOf(dialog()).getMessage();
    }

    public static void answer(AppHost host, int button) {
        click(host, dialog().getButton(button));
    }

    /** Types a name and presses Done on the keyboard. */
    public static void enter(AppHost host, OneLineEditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.idle();
    }

    /** Runs the app until the condition holds, for work that goes on in other threads. */
    public static void waitUntil(AppHost host, BooleanSupplier condition) {
        // This allows at most 500 rounds of a 10 ms pause plus one idle, which is about 5 seconds
        // before idle time is counted.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000L);
            host.idle();
        }
        // The condition is checked once more because the last round may have made it true.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Drags a slider to progress and lets go. */
    public static void slide(AppHost host, SeekBar seekBar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Start, progress, then stop, in the order of a real drag, so that a listener acting on
        // release sees the final progress.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
        host.idle();
    }
}
