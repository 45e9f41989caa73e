/*
 * Persists one Bluetooth bulb with its on/off, brightness, soft-change flag, address, a
 * hex-encoded password and a connection state. Each bulb owns seven weekday timers (Setting rows)
 * and per-scene SceneSetting rows. Bulbs are found or created by address and removed together with
 * their group links and timers. The password is kept as text and converted to and from 6 bytes.
 * updateSettingsDate rolls expired timers forward and keeps each weekday's on and off times.
 */
package cc.megaman.led.database;

import android.content.Context;

import cc.megaman.led.R;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import hk.teldato.util.DatabaseJsonizer;
import hk.teldato.util.ModelJsonizer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.MutableDateTime;

public class LightBulb extends Model implements SettingHolder {

    /**
     * State codes 0 to 4 are stored in the State column; LBGroup.getState ranks them.
     */
    public static final int STATE_UNKNOWN = 0;

    public static final int STATE_SCANNED = 1;

    public static final int STATE_CONNECTING = 2;

    public static final int STATE_CONNECTED = 3;

    public static final int STATE_ACCESS_DENIED = 4;

    /**
     * One timer per weekday; updateSettingsDate keys its time tables by weekday 0 to 6.
     */
    private static final int NUM_TIMER = 7;

    private static final String UNKNOWN_PASSWORD = "-";

    // The name field is shown on UI
    @ModelJsonizer.Jsonable
    @Column(name = "Name")
    public String name;

    @ModelJsonizer.Jsonable
    @Column(name = "IsOn")
    public boolean isOn;

    // The field enum state {unknown, scanned, connecting, connected, accessdenied}
    @Column(name = "State")
    public int state;

    @ModelJsonizer.MigrateIdentifer
    public long lightBulbId;

    @Column(name = "Brightness")
    @ModelJsonizer.Jsonable
    public int brightness;

    // The field indicates whether it should be changed abruptly or gradually
    @Column(name = "IsSoftChange")
    @ModelJsonizer.Jsonable
    public boolean isSoftChange;

    // Bluetooth MAC address of this light bulb
    @Column(name = "Address")
    @ModelJsonizer.Jsonable
    public String address;

    // "-" indicates the light bulb does not have a password stored locally; otherwise it holds
    // the password as 12 hex digits, e.g. "AABBCC666999"
    @Column(name = "Password")
    @ModelJsonizer.Jsonable
    public String password;

    public static List<LightBulb> getAll() {
        return new Select()
                .from(LightBulb.class)
                .orderBy("Name ASC")
                .execute();
    }

    /**
     * Only bulbs whose password is not the '-' marker; this is the list marked as the LightBulbs
     * JSON data source.
     */
    @DatabaseJsonizer.JsonDataSource(objectName = "LightBulbs")
    public static List<LightBulb> getAllAvailableLightBulbs() {
        return new Select()
                .from(LightBulb.class)
                .where("password != ?", UNKNOWN_PASSWORD)
                .orderBy("Name ASC")
                .execute();
    }

    /**
     * Appends characters 15 onward, then 12 to 13, of a colon-separated address: the last byte
     * pair, then the fifth. For an address ending in :4A:7C the suffix is 7C4A. The address needs
     * at least 15 characters.
     */
    public static String getDefaultNameFromAddress(String address, Context context) {
        StringBuilder defaultName = new StringBuilder(context.getResources().getString(R.string.Bulb) + " ");
        defaultName.append(address.substring(15));
        defaultName.append(address.substring(12, 14));
        return defaultName.toString();
    }

    public static LightBulb newLightBulb(String name) {
        LightBulb lightBulb = new LightBulb();
        lightBulb.name = name;
        lightBulb.isOn = true;
        lightBulb.brightness = 50;
        lightBulb.password = UNKNOWN_PASSWORD;
        // Saved before the timers are created, so the bulb already has a database id.
        lightBulb.save();
        MutableDateTime currentDate = MutableDateTime.now();
        // Slots 0 to 6 get dates from today through six days ahead, with both actions Off and the
        // default times.
        for (int i = 0; i < NUM_TIMER; i++) {
            Setting timer = Setting.newSetting(lightBulb);
            timer.slot = i;
            timer.status = Setting.Status.Off;
            timer.offstatus = Setting.Status.Off;
            timer.duration = Setting.Duration.Slow;
            timer.date = currentDate.toDate();
            timer.time = Setting.getDefaultTime();
            timer.offtime = Setting.getOffDefaultTime();
            timer.save();
            currentDate.addDays(1);
        }
        return lightBulb;
    }

    public static LightBulb lightBulbForAddress(String address, Context context) {
        LightBulb lightBulb = new Select()
                .from(LightBulb.class)
                .where("Address = ?", address)
                .executeSingle();
        // When no bulb has this exact Address, a new one with timers is created. It is saved a
        // second time because the address is set only after newLightBulb's save.
        if (lightBulb == null) {
            lightBulb = LightBulb.newLightBulb(getDefaultNameFromAddress(address, context));
            lightBulb.address = address;
            lightBulb.save();
        }
        return lightBulb;
    }

    // Cleanup light bulb without password
    public static void cleanup() {
        List<LightBulb> toRemoveLightBulbs = new Select()
                .from(LightBulb.class)
                .where("password = ?", UNKNOWN_PASSWORD)
                .execute();
        for (LightBulb lightBulb : toRemoveLightBulbs) {
            lightBulb.remove();
        }
    }

    public List<SceneSetting> sceneSettings() {
        return getMany(SceneSetting.class, "LightBulb");
    }

    public void addSceneSettingForScene(Scene scene) {
        SceneSetting sceneSetting = SceneSetting.newSceneSetting(this, scene);
        sceneSetting.save();
    }

    public void removeSceneSettingForScene(Scene scene) {
        SceneSetting sceneSetting = sceneSettingForScene(scene);
        if (sceneSetting != null)
            sceneSetting.delete();
    }

    public SceneSetting sceneSettingForScene(Scene scene) {
        From from = new Select().from(SceneSetting.class).where("SceneSetting.LightBulb = ? AND SceneSetting.Scene = ?", getId(), scene.getId());
        if (from.count() == 0)
            return null;
        return from.executeSingle();
    }

    public List<Setting> settings() {
        List<Setting> timers = new Select()
                .from(Setting.class)
                .where("Setting.LightBulb = ?", getId())
                .orderBy("Setting.Date, Setting.Time ASC")
                .execute();
        // Each call writes every timer back, even unchanged ones, so reading the list also fills
        // in old records.
        for (Setting timer : timers) {
            // Fill in off fields missing from older records
            if (timer.offstatus == null)
                timer.offstatus = Setting.Status.Off;
            if (timer.offtime == null)
                timer.offtime = Setting.getOffDefaultTime();
            timer.save();
        }
        return timers;
    }

    public List<LBGroup> groups() {
        return LightBulbGroup.getGroupsByLightBulb(this);
    }

    public boolean isInGroup(LBGroup group) {
        return LightBulbGroup.getLightBulbGroup(this, group) != null;
    }

    public void addGroups(LBGroup... groups) {
        for (LBGroup group : groups)
            LightBulbGroup.addLightBulbGroup(this, group);
    }

    public void removeGroups(LBGroup... groups) {
        for (LBGroup group : groups)
            LightBulbGroup.deleteLightBulbGroup(this, group);
    }

    public void remove() {
        // Order: group links first (which deletes this bulb's scene settings for those groups),
        // then timers, then the bulb row.
        removeGroups(groups().toArray(new LBGroup[0]));
        removeSettings();
        delete();
    }

    public boolean hasPassword() {
        return !password.equalsIgnoreCase(UNKNOWN_PASSWORD);
    }

    /**
     * Returns null without a password. Otherwise each pair of hex digits becomes one byte, so 12
     * digits give 6 bytes. Pairs above 7F wrap negative through the cast: 'C8' parses to 200 and
     * becomes -56.
     */
    public byte[] getPassword() {
        byte[] result = null;
        if (hasPassword()) {
            result = new byte[6];
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) Integer.parseInt(password.substring(i * 2, (i + 1) * 2), 16);
            }
        }
        return result;
    }

    public void setPassword(byte[] pw) {
        // Anything but exactly 6 bytes, null included, clears the password to '-'; the result is
        // saved at once.
        if (pw == null || pw.length != 6) {
            password = UNKNOWN_PASSWORD;
        } else {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < pw.length; i++) {
                // %02X formats a Byte as an unsigned 8-bit value, so -56 becomes C8 and
                // getPassword reads it back unchanged.
                result.append(String.format("%02X", pw[i]));
            }
            password = result.toString();
        }
        save();
    }

    private void removeSettings() {
        List<Setting> settings = settings();
        for (Setting setting : settings) {
            setting.delete();
        }
    }

    public void resetState() {
        // Saved at once; MainActivity calls this for every bulb at startup.
        state = STATE_UNKNOWN;
        save();
    }

    public void overwriteWithSettings(List<Setting> newSettings) {
        removeSettings();
        for (Setting setting : newSettings) {
            Setting db_setting = Setting.newSetting(this, setting);
            db_setting.save();
        }
    }

    /**
     * Reorder dates according to the current date
     */
    public void updateSettingsDate() {
        List<Setting> settings = settings();
        if (settings == null || settings.size() <= 0)
            throw new IllegalStateException("try to updateSettingsDate, but no setting is found");

        final MutableDateTime predicateDateTime = new MutableDateTime();
        // A timer expires only when its whole day is over. The date is pushed to 23:59:59 (second
        // 86399) before comparing, so a timer dated today is never expired.
        Predicate<Setting> isBeforeNow = new Predicate<Setting>() {
            @Override
            public boolean apply(Setting input) {
                predicateDateTime.setDate(input.date.getTime());
                predicateDateTime.setSecondOfDay(86399);
                return predicateDateTime.isBeforeNow();
            }
        };
        List<Setting> expiredSettings = Lists.newArrayList(Iterables.filter(settings, isBeforeNow));
        List<Date> timeList = new ArrayList<>();
        List<Date> offTimeList = new ArrayList<>();

        // Save time for every day
        for (int i = 0; i < 7; i++) {
            timeList.add(new Date());
            offTimeList.add(new Date());
        }
        for (int i = 0; i < settings.size(); i++) {
            Calendar c = Calendar.getInstance();
            c.setTime(settings.get(i).date);
            // DAY_OF_WEEK runs 1 (Sunday) to 7, so day is 0 to 6; when two timers share a weekday,
            // the later one in the list wins.
            int day = c.get(Calendar.DAY_OF_WEEK) - 1;
            timeList.set(day, settings.get(i).time);
            offTimeList.set(day, settings.get(i).offtime);
        }

        // Move expired setting to the last date
        Setting lastSetting = settings.get(settings.size() - 1);
        // Expired timers are placed one day at a time after endDate. Example: timers dated Monday
        // to Sunday and today is Wednesday, so Monday and Tuesday expire and become next Monday
        // and Tuesday.
        MutableDateTime endDate = new MutableDateTime(lastSetting.date.getTime());
        MutableDateTime startDate = new MutableDateTime(settings.get(0).date.getTime());
        // When even the last timer's day has passed, expired timers are numbered from today onward
        // instead.
        if (isBeforeNow.apply(lastSetting)) {
            // Yesterday, so the first expired timer lands on today; endDate keeps the current time
            // of day.
            endDate = MutableDateTime.now();
            endDate.addDays(-1);
        }

        // Update expired setting date
        for (Setting s : expiredSettings) {
            endDate.addDays(1);
            // Update timer date
            s.date = endDate.toDate();
            s.save();
        }

        // startDate was read before the expired timers moved. At midnight it is after now only
        // when the first timer's day lies in the future, and then every timer is redated to
        // consecutive days from today.
        startDate.setSecondOfDay(0);
        if (startDate.isAfterNow()) {
            startDate = MutableDateTime.now();
            startDate.addDays(-1);
            for (Setting s : settings) {
                startDate.addDays(1);
                // Update timer date
                s.date = startDate.toDate();
                s.save();
            }
        }

        // If first setting is before now; the list is read again in date order, since expired
        // timers have moved to the end of the week
        settings = settings();
        // Only the first timer is checked; its on and off moments, from dateTime() and
        // offdateTime(), are switched Off separately once past.
        if (settings.get(0).dateTime().toMutableDateTime().isBeforeNow()) {
            settings.get(0).status = Setting.Status.Off;
            settings.get(0).save();
        }
        if (settings.get(0).offdateTime().toMutableDateTime().isBeforeNow()) {
            settings.get(0).offstatus = Setting.Status.Off;
            settings.get(0).save();
        }
        // Bring time to each date
        for (int i = 0; i < settings.size(); i++) {
            // Dates have moved, so each timer takes the on and off times saved for its new
            // weekday. For example, a Monday timer moved to next Monday keeps Monday's times.
            Calendar c = Calendar.getInstance();
            c.setTime(settings.get(i).date);
            int day = c.get(Calendar.DAY_OF_WEEK) - 1;
            settings.get(i).time = timeList.get(day);
            settings.get(i).offtime = offTimeList.get(day);
            settings.get(i).save();
        }
    }

}
