/*
 * Checks TimerFragment's validation and LightBulb's rolling of setting dates under a fixed Joda
 * clock. Validation is run both through validateAllSettings and, by reflection, through the
 * private validateSetting, on unsaved settings made for NOW's day. The date test gives each day
 * recognisable times, moves the clock, calls updateSettingsDate, and then checks the dates, the
 * times each day keeps and the statuses.
 */
package cc.megaman.led.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cc.megaman.led.database.LightBulb;
import cc.megaman.led.database.Setting;
import cc.megaman.led.database.Setting.Duration;
import cc.megaman.led.database.Setting.Status;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The timer rules, with the clock standing at 10:00 on Thursday 1 October 2026.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerRulesTest {

    /**
     * Local 10:00 in the default zone; every past-or-ahead judgement below is measured from it.
     */
    private static final DateTime NOW = new DateTime(2026, 10, 1, 10, 0);

    @After
    public void restartTheClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Builds an unsaved setting on NOW's date with both statuses On and the off time on the full
     * hour.
     */
    private static Setting setting(int onHour, int onMinute, int offHour, Duration duration) {
        Setting setting = Setting.newSetting(null);
        setting.date = NOW.toDate();
        setting.time = NOW.withTime(onHour, onMinute, 0, 0).toDate();
        setting.offtime = NOW.withTime(offHour, 0, 0, 0).toDate();
        setting.duration = duration;
        setting.status = Status.On;
        setting.offstatus = Status.On;
        return setting;
    }

    /**
     * Passes the setting, the status to check under, the setting's own duration, a candidate time
     * and checkOn; judging by the cases below, true treats the time as an on time and false as an
     * off time.
     */
    private static boolean valid(Setting setting, Status status, DateTime time, boolean checkOn) {
        return ReflectionHelpers.callInstanceMethod(new TimerFragment(), "validateSetting",
                ClassParameter.from(Setting.class, setting), ClassParameter.from(Status.class, status),
                ClassParameter.from(Duration.class, setting.duration), ClassParameter.from(DateTime.class, time),
                ClassParameter.from(boolean.class, checkOn));
    }

    @Test
    public void validationRefusesOnEqualToOffFadeInOrOffTimeInThePastButNeverSwitchingOff() {
        // The clock is fixed before validating, so fade starts and off times are judged against
        // 10:00.
        DateTimeUtils.setCurrentMillisFixed(NOW.getMillis());
        TimerFragment timer = new TimerFragment();
        assertTrue(timer.validateAllSettings(List.of(setting(12, 0, 13, Duration.Slow)), true));
        // The second setting's on and off times are both 13:00, so one bad day fails the whole
        // list.
        assertFalse(timer.validateAllSettings(List.of(setting(12, 0, 13, Duration.Slow), setting(13, 0, 13, Duration.Slow)), true));
        // A Slow on time of 10:08 starts its ten-minute fade at 09:58, already past; with Fast it
        // starts at 10:03, still ahead.
        assertFalse(timer.validateAllSettings(List.of(setting(10, 8, 13, Duration.Slow)), true));
        assertTrue(timer.validateAllSettings(List.of(setting(10, 8, 13, Duration.Fast)), true));
        // The off time 09:00 has passed; with the second argument false, that setting passes.
        assertFalse(timer.validateAllSettings(List.of(setting(12, 0, 9, Duration.Slow)), true));
        assertTrue(timer.validateAllSettings(List.of(setting(12, 0, 9, Duration.Slow)), false));

        Setting setting = setting(12, 0, 13, Duration.Slow);
        // Checked as on times: 11:00 passes, 13:00 equals the off time, and 10:05 would fade in
        // from 09:55; under status Off, 10:05 passes.
        assertTrue(valid(setting, Status.On, NOW.withTime(11, 0, 0, 0), true));
        assertFalse(valid(setting, Status.On, NOW.withTime(13, 0, 0, 0), true));
        assertFalse(valid(setting, Status.On, NOW.withTime(10, 5, 0, 0), true));
        assertTrue(valid(setting, Status.Off, NOW.withTime(10, 5, 0, 0), true));
        // Checked as off times: 12:00 equals the on time and 09:00 has passed, while 10:05 passes
        // and status Off lets 09:00 through.
        assertFalse(valid(setting, Status.On, NOW.withTime(12, 0, 0, 0), false));
        assertFalse(valid(setting, Status.On, NOW.withTime(9, 0, 0, 0), false));
        assertTrue(valid(setting, Status.On, NOW.withTime(10, 5, 0, 0), false));
        assertTrue(valid(setting, Status.Off, NOW.withTime(9, 0, 0, 0), false));
        // With its off switch off, an on time equal to the off time is accepted.
        setting.offstatus = Status.Off;
        assertTrue(valid(setting, Status.On, NOW.withTime(13, 0, 0, 0), true));
    }

    /** Gives the day n of the week from NOW the on time n:00 and the off time n:30. */
    private static LightBulb bulbWithTimesByWeekday() {
        // The clock stands at NOW before the bulb is made, so its seven settings are dated from
        // NOW onward.
        DateTimeUtils.setCurrentMillisFixed(NOW.getMillis());
        LightBulb bulb = LightBulb.newLightBulb("Desk");
        for (Setting setting : bulb.settings()) {
            // A setting's day offset from NOW becomes its hour, so the third setting gets 02:00
            // and 02:30; each time keeps NOW's date, so only its time of day counts.
            int day = new DateTime(setting.date).getDayOfYear() - NOW.getDayOfYear();
            setting.time = NOW.withTime(day, 0, 0, 0).toDate();
            setting.offtime = NOW.withTime(day, 30, 0, 0).toDate();
            setting.status = Status.On;
            setting.offstatus = Status.On;
            setting.save();
        }
        return bulb;
    }

    private static void assertSevenDaysFrom(DateTime first, LightBulb bulb) {
        List<Setting> settings = bulb.settings();
        for (int i = 0; i < 7; i++) {
            DateTime date = new DateTime(settings.get(i).date);
            assertEquals(first.plusDays(i).toLocalDate(), date.toLocalDate());
            // Adding 70 keeps the remainder non-negative for days before NOW: two days back gives
            // -2 + 70 = 68, and 68 % 7 = 5, the hour of the same weekday five days ahead.
            int weekday = (date.getDayOfYear() - NOW.getDayOfYear() + 70) % 7;
            assertEquals(weekday, new DateTime(settings.get(i).time).getHourOfDay());
            assertEquals(30, new DateTime(settings.get(i).offtime).getMinuteOfHour());
        }
    }

    @Test
    public void settingDatesRunFromTodayAndEachDayKeepsItsWeekdaysTimes() {
        // Three days on, the expired days move after the last; six days and two hours on, after the
        // last, which is today; two days back, the first day lies ahead and the days start today.
        // Today's times have passed each time, so only today's timer is switched off.
        for (DateTime now : new DateTime[]{NOW.plusDays(3), NOW.plusDays(6).plusHours(2), NOW.minusDays(2)}) {
            LightBulb bulb = bulbWithTimesByWeekday();
            // The clock moves only after the bulb is built, so its dates start at NOW and
            // updateSettingsDate has to roll them to the new day.
            DateTimeUtils.setCurrentMillisFixed(now.getMillis());
            bulb.updateSettingsDate();
            assertSevenDaysFrom(now, bulb);
            List<Setting> settings = bulb.settings();
            assertEquals(List.of(Status.Off, Status.Off, Status.On), List.of(settings.get(0).status, settings.get(0).offstatus, settings.get(1).status));
        }
    }
}
