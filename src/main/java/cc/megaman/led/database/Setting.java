/*
 * Stores one lighting schedule entry for a lamp as an ActiveAndroid table row: a day, an on time
 * and status, an off time and status, a slot and a duration. Fields marked Jsonable are serialized
 * by ModelJsonizer, and getAll is exposed to DatabaseJsonizer as the "Settings" data source. The
 * newSetting factories build unsaved rows. dateTime and offdateTime combine the day from date with
 * the clock from time or offtime to give the real on and off instants.
 */
package cc.megaman.led.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import hk.teldato.util.DatabaseJsonizer;
import hk.teldato.util.ModelJsonizer;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class Setting extends Model {

    public static enum Status {
        On, Off
    }

    public static enum Duration {
        Fast, Slow
    }


    @Column(name = "Date")
    @ModelJsonizer.Jsonable
    public Date date;

    @Column(name = "Slot")
    @ModelJsonizer.Jsonable
    public int slot;

    @Column(name = "Duration")
    @ModelJsonizer.Jsonable
    public Duration duration;

    @Column(name = "Time")
    @ModelJsonizer.Jsonable
    public Date time;

    @Column(name = "Status")
    @ModelJsonizer.Jsonable
    public Status status;

    @Column(name = "OffTime")
    @ModelJsonizer.Jsonable
    public Date offtime;

    @Column(name = "OffStatus")
    @ModelJsonizer.Jsonable
    public Status offstatus;

    @Column(name = "LightBulb")
    @ModelJsonizer.Jsonable(migrateField = "lightbulbId")
    public LightBulb lightBulb;

    /**
     * Not a column, so it is never persisted by ActiveAndroid; it is the field named as
     * migrateField in lightBulb's Jsonable annotation.
     */
    public long lightbulbId;

    /**
     * Also not a column; only ModelJsonizer's MigrateIdentifer annotation refers to it.
     */
    @ModelJsonizer.MigrateIdentifer
    public long sId;

    /**
     * Takes the current instant in the default zone and sets it to 12:00:00 today; milliseconds
     * keep their current value.
     */
    public static Date getDefaultTime() {
        MutableDateTime dateTime = new MutableDateTime();
        dateTime.setHourOfDay(12);
        dateTime.setMinuteOfHour(0);
        dateTime.setSecondOfMinute(0);
        return dateTime.toDate();
    }

    /**
     * Same as getDefaultTime but at 13:00:00, one hour after the default on time.
     */
    public static Date getOffDefaultTime() {
        MutableDateTime dateTime = new MutableDateTime();
        dateTime.setHourOfDay(13);
        dateTime.setMinuteOfHour(0);
        dateTime.setSecondOfMinute(0);
        return dateTime.toDate();
    }

    /**
     * Only the lamp is set, so date, time and offtime are null and slot is 0 until the caller
     * fills them.
     */
    public static Setting newSetting(LightBulb lightBulb) {
        Setting s = new Setting();
        s.lightBulb = lightBulb;
        return s;
    }

    /**
     * Copies every schedule field but not the row id, lightbulbId or sId, so the result saves as a
     * new row. The Date fields are assigned, not cloned, so both settings share the same Date
     * objects.
     */
    public static Setting newSetting(LightBulb lightBulb, Setting setting) {
        Setting s = new Setting();
        s.date = setting.date;
        s.time = setting.time;
        s.offtime = setting.offtime;
        s.duration = setting.duration;
        s.status = setting.status;
        s.offstatus = setting.offstatus;
        s.slot = setting.slot;
        s.lightBulb = lightBulb;
        return s;
    }

    @DatabaseJsonizer.JsonDataSource(objectName = "Settings")
    public static List<Setting> getAll() {
        return new Select().from(Setting.class).execute();
    }

    /**
     * ActiveAndroid creates models through a public no-argument constructor when it loads rows.
     */
    public Setting() {
        super();
    }

    /**
     * Keeps the year, month and day of date and the hour and minute of time, with seconds and
     * milliseconds set to zero in the default zone. For example, a time of 18:30:45 on any day
     * gives 18:30:00 on date's day. Joda reads a null Date as the current instant.
     */
    public DateTime dateTime() {
        DateTime d = new DateTime(date);
        DateTime t = new DateTime(time);
        return new DateTime(d.getYear(), d.getMonthOfYear(), d.getDayOfMonth(), t.getHourOfDay(), t.getMinuteOfHour(), 0,0);
    }

    /**
     * Same combination as dateTime, but the clock comes from offtime.
     */
    public DateTime offdateTime() {
        DateTime d = new DateTime(date);
        DateTime t = new DateTime(offtime);
        return new DateTime(d.getYear(), d.getMonthOfYear(), d.getDayOfMonth(), t.getHourOfDay(), t.getMinuteOfHour(), 0,0);
    }

}
