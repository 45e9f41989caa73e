/*
 * Drives the timer screen through AppHost and the Ui helpers, and checks three things side by
 * side: the labels and switches on the seven day rows, the Setting rows saved for the first bulb,
 * and the timers map of the StandInBulb the app sends to. Before each test the Joda clock is fixed
 * at 00:30, and it is released after each test, while assertStartsAt measures against
 * System.currentTimeMillis. Day rows are addressed by index from today. Day 1's on timer is keyed
 * 2 and its off timer 9, and seven days with both switches on give 14 timers.
 */
package cc.megaman.led;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import cc.megaman.led.database.LBGroup;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.database.Setting;
import cc.megaman.led.host.AppHost;
import cc.megaman.led.host.StandInBulb;
import cc.megaman.led.view.CheckBoxCell;
import cc.megaman.led.view.GroupCell;
import cc.megaman.led.view.LightBulbCell;
import cc.megaman.led.view.SwitchCell;
import cc.megaman.led.view.TwoRowCheckBoxCell;

import java.text.SimpleDateFormat;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The timer screen of a bulb and of a group. The timers' clock stands at 00:30 today, so that
 * today's default times lie ahead whenever the tests run.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerJobsTest {

    /**
     * Taken once when the class loads, at the start of the day in the default time zone; every
     * test's dates and expected start times count from it.
     */
    private static final DateTime TODAY = DateTime.now().withTimeAtStartOfDay();
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own bulb 1,
     * with empty timers and commands.
     */
    private final StandInBulb bulb = Ui.bulb(1);

    @Before
    public void stopTheClockAtHalfPastMidnight() {
        // With the clock at 00:30, today's default times of 12:00 and 13:00 lie ahead, while an on
        // time of 00:35 with its ten-minute lead would start at 00:25, which is already past.
        DateTimeUtils.setCurrentMillisFixed(TODAY.plusMinutes(30).getMillis());
    }

    @After
    public void restartTheClock() {
        // Hands the Joda clock back to the system so the fixed time does not carry into other test
        // classes.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Connects bulb 1 with its Bluetooth toggle before opening its timer, so switch and time
     * changes are sent and show up in bulb.timers.
     */
    private AppHost openTimerOfConnectedBulb() {
        AppHost host = AppHost.start(bulb);
        Ui.toggleBluetooth(host, 1);
        Ui.click(host, Ui.row(host, LightBulbCell.class, Ui.name(1)).setting);
        Ui.click(host, R.id.button_timer);
        return host;
    }

    /**
     * The group must exist before the tab opens so that its row is listed; it takes every bulb
     * saved so far.
     */
    private static LBGroup openTimerOfAGroupOfAllBulbs(AppHost host) {
        LBGroup group = Ui.group("Kitchen", LightBulb.getAll().toArray(new LightBulb[0]));
        Ui.openTab(host, 1);
        Ui.click(host, Ui.row(host, GroupCell.class, "Kitchen").setting);
        Ui.click(host, R.id.button_timer);
        return group;
    }

    /**
     * Collects the day rows in view order, so index 0 is today and index 6 is six days on,
     * matching the date labels checked in the first test.
     */
    private static List<TwoRowCheckBoxCell> days(AppHost host) {
        return Ui.all(host.activity.getWindow().getDecorView(), TwoRowCheckBoxCell.class);
    }

    /**
     * In each day row, checkbox is the on switch and checkbox2 is the off switch.
     */
    private static CheckBox onSwitch(AppHost host, int day) {
        return days(host).get(day).findViewById(R.id.checkbox);
    }

    private static CheckBox offSwitch(AppHost host, int day) {
        return days(host).get(day).findViewById(R.id.checkbox2);
    }

    /**
     * Presses a day's time button, sets the picker that opens and confirms it; when the app
     * refuses the time, its warning becomes the newest alert dialog, which assertInvalidWarning
     * reads.
     */
    private static void pickTime(AppHost host, int day, int button, int hour, int minute) {
        Ui.click(host, days(host).get(day).findViewById(button));
        ((TimePickerDialog) Ui.dialog()).updateTime(hour, minute);
        Ui.answer(host, DialogInterface.BUTTON_POSITIVE);
    }

    private static String time(AppHost host, int day, int button) {
        return ((Button) days(host).get(day).findViewById(button)).getText().toString();
    }

    /**
     * Reads what the app wrote for the first stored bulb, indexed by day from today.
     */
    private static Setting setting(int day) {
        return LightBulb.getAll().get(0).settings().get(day);
    }

    /** Asserts that a bulb timer starts when the app asked for it, give or take some seconds. */
    private static void assertStartsAt(DateTime start, StandInBulb.Timer timer) {
        // Integer division drops the leftover milliseconds.
        long seconds = (start.getMillis() - System.currentTimeMillis()) / 1000;
        // The timer's fields are summed as seconds (hour 1, minute 2 and second 3 give 3723) and
        // must match within 5 seconds.
        assertEquals(seconds, timer.hour * 3600 + timer.minute * 60 + timer.second, 5);
    }

    private static void assertInvalidWarning() {
        assertEquals("These settings are invalid.", Ui.dialogMessage().toString());
    }

    @Test
    public void timerShowsSevenDaysFromTodayAndTheOverlays() {
        // Neither bulb is connected here, so the timer screen opens with the large overlay.
        StandInBulb other = Ui.bulb(2);
        AppHost host = AppHost.start(bulb, other);
        Ui.click(host, Ui.row(host, LightBulbCell.class, Ui.name(1)).setting);
        Ui.click(host, R.id.button_timer);
        assertEquals("Timer", Ui.title(host));
        List<TwoRowCheckBoxCell> days = days(host);
        assertEquals(7, days.size());
        // Each row's label is TODAY plus the row's index, formatted with this pattern in the
        // default locale.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM EEEE");
        for (int day = 0; day < 7; day++) {
            assertEquals(format.format(TODAY.plusDays(day).toDate()),
                    ((TextView) days.get(day).findViewById(R.id.textview_date)).getText().toString());
            // An untouched day has its on time at 12:00, its off time at 13:00 and both switches
            // off.
            assertEquals("12:00", time(host, day, R.id.button_time));
            assertEquals("13:00", time(host, day, R.id.button_time2));
            assertFalse(onSwitch(host, day).isChecked());
            assertFalse(offSwitch(host, day).isChecked());
        }
        assertEquals(1, Ui.all(host.activity.getWindow().getDecorView(), SwitchCell.class).size());
        assertEquals(1, Ui.all(host.activity.getWindow().getDecorView(), CheckBoxCell.class).size());
        // With the bulb not connected, the large overlay is shown and consumes a touch at its
        // corner.
        View large = host.activity.findViewById(R.id.image_disabled_large);
        assertEquals(View.VISIBLE, large.getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.image_disabled_small).getVisibility());
        assertTrue(large.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));

        // The two back presses leave the timer and then the bulb's settings; idling lets the list
        // come back before bulb 1's toggle is clicked.
        host.activity.onBackPressed();
        host.activity.onBackPressed();
        host.idle();
        Ui.toggleBluetooth(host, 1);
        // In a group of both bulbs where only bulb 1 is connected, the small overlay shows instead
        // of the large one.
        openTimerOfAGroupOfAllBulbs(host);
        assertEquals(View.GONE, host.activity.findViewById(R.id.image_disabled_large).getVisibility());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.image_disabled_small).getVisibility());
    }

    @Test
    public void pickedTimesAreSavedShownAndSentAndInvalidOnesWarn() {
        AppHost host = openTimerOfConnectedBulb();
        // Day 1 is switched on first, so the picked time is sent as well as saved.
        Ui.click(host, onSwitch(host, 1));
        pickTime(host, 1, R.id.button_time, 7, 15);
        assertEquals("07:15", time(host, 1, R.id.button_time));
        assertEquals(7, new DateTime(setting(1).time).getHourOfDay());
        // An on time of 07:15 starts the bulb timer ten minutes earlier, at 07:05, with a warm-up
        // of 60.
        assertStartsAt(TODAY.plusDays(1).withTime(7, 5, 0, 0), bulb.timers.get(2));
        assertEquals(60, bulb.timers.get(2).warmUp);

        Ui.click(host, offSwitch(host, 1));
        pickTime(host, 1, R.id.button_time2, 20, 0);
        // An off timer starts at the off time itself, with no lead.
        assertStartsAt(TODAY.plusDays(1).withTime(20, 0, 0, 0), bulb.timers.get(9));

        // An on time of 20:00 equals the off time, so it is refused and the button keeps 07:15.
        pickTime(host, 1, R.id.button_time, 20, 0);
        assertInvalidWarning();
        assertEquals("07:15", time(host, 1, R.id.button_time));

        Ui.click(host, onSwitch(host, 0));
        // For today, 00:35 minus the ten-minute lead is 00:25, which is before the clock's 00:30,
        // so the button and the saved setting both keep 12:00.
        pickTime(host, 0, R.id.button_time, 0, 35);
        assertInvalidWarning();
        assertEquals("12:00", time(host, 0, R.id.button_time));
        assertEquals(12, new DateTime(setting(0).time).getHourOfDay());
    }

    @Test
    public void switchesAndEnableAllSetOrCancelTheBulbTimers() {
        AppHost host = openTimerOfConnectedBulb();
        Ui.click(host, onSwitch(host, 1));
        assertEquals(Setting.Status.On, setting(1).status);
        // Switching day 1 on with the default 12:00 saves On and sends a timer for 11:50 tomorrow;
        // switching it off again removes key 2.
        assertStartsAt(TODAY.plusDays(1).withTime(11, 50, 0, 0), bulb.timers.get(2));
        Ui.click(host, onSwitch(host, 1));
        assertFalse(bulb.timers.containsKey(2));

        // While today is off, 00:00 is accepted; switching today on is then refused because 00:00
        // has passed, and the day stays Off.
        pickTime(host, 0, R.id.button_time, 0, 0);
        Ui.click(host, onSwitch(host, 0));
        assertInvalidWarning();
        assertFalse(onSwitch(host, 0).isChecked());
        assertEquals(Setting.Status.Off, setting(0).status);
        // Puts today back to 12:00 so that it passes validation when every day is enabled below.
        pickTime(host, 0, R.id.button_time, 12, 0);

        CheckBox enableAll = host.activity.findViewById(R.id.switchcell_enable).findViewById(R.id.checkbox);
        Ui.click(host, enableAll);
        for (int day = 0; day < 7; day++) {
            assertEquals(Setting.Status.On, setting(day).status);
            assertEquals(Setting.Status.On, setting(day).offstatus);
            assertTrue(onSwitch(host, day).isChecked());
        }
        // Sending happens on other threads, so the test waits for all 14 timers, one on and one
        // off per day.
        Ui.waitUntil(host, () -> bulb.timers.size() == 14);
        Ui.click(host, enableAll);
        // The second click turns every day off and clears every timer.
        Ui.waitUntil(host, () -> bulb.timers.isEmpty());
        assertEquals(Setting.Status.Off, setting(6).offstatus);
    }

    @Test
    public void speedChangesEveryDayUnlessAnEnabledDayWouldBecomeInvalid() {
        AppHost host = openTimerOfConnectedBulb();
        Switch speed = host.activity.findViewById(R.id.switchcell_speed).findViewById(R.id.sswitch);
        Ui.click(host, onSwitch(host, 1));
        // The speed switch sets every day to Fast, which halves the lead to five minutes (11:55)
        // and the warm-up to 30.
        Ui.click(host, speed);
        for (int day = 0; day < 7; day++) {
            assertEquals(Setting.Duration.Fast, setting(day).duration);
        }
        assertEquals(30, bulb.timers.get(2).warmUp);
        assertStartsAt(TODAY.plusDays(1).withTime(11, 55, 0, 0), bulb.timers.get(2));

        // At 00:38 a five-minute lead starts at 00:33, still ahead, so today can be enabled; going
        // back to Slow would start it at 00:28, so the change is refused, the switch stays checked
        // and the days (day 3 here) keep Fast.
        pickTime(host, 0, R.id.button_time, 0, 38);
        Ui.click(host, onSwitch(host, 0));
        Ui.click(host, speed);
        assertInvalidWarning();
        assertTrue(speed.isChecked());
        assertEquals(Setting.Duration.Fast, setting(3).duration);
    }

    @Test
    public void groupTimerChangesAreCopiedToEveryBulbAndSent() {
        StandInBulb other = Ui.bulb(2);
        AppHost host = AppHost.start(bulb, other);
        Ui.toggleBluetooth(host, 1, 2);
        LBGroup group = openTimerOfAGroupOfAllBulbs(host);
        Ui.click(host, onSwitch(host, 1));
        // A group change shows a ProgressDialog while it is copied to each bulb, and the test
        // waits for the dialog to close.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        Ui.waitUntil(host, () -> !progress.isShowing());
        // Only day 1 changes in each member's settings; day 2 stays Off.
        for (LightBulb each : group.lightBulbs()) {
            assertEquals(Setting.Status.On, each.settings().get(1).status);
            assertEquals(Setting.Status.Off, each.settings().get(2).status);
        }
        Ui.waitUntil(host, () -> bulb.timers.containsKey(2) && other.timers.containsKey(2));
    }

    @Test
    public void anOffTimeInsideAFadeInHasItsOffTimerCancelled() {
        AppHost host = openTimerOfConnectedBulb();
        Ui.click(host, onSwitch(host, 1));
        // The on time of 12:00 fades in from 11:50, so an off time of 11:55 falls inside the fade.
        pickTime(host, 1, R.id.button_time2, 11, 55);
        Ui.click(host, offSwitch(host, 1));
        // The off switch is still saved as On, but the last command sent starts with 29, off timer
        // 9 is absent and on timer 2 remains.
        assertEquals(Setting.Status.On, setting(1).offstatus);
        Ui.waitUntil(host, () -> bulb.commands.get(bulb.commands.size() - 1)[0] == 29);
        assertFalse(bulb.timers.containsKey(9));
        assertTrue(bulb.timers.containsKey(2));
        // Moving the off time out of the fade to 13:00 gets the off timer sent again.
        pickTime(host, 1, R.id.button_time2, 13, 0);
        Ui.waitUntil(host, () -> bulb.timers.containsKey(9));
    }
}
