/*
 * Declares an empty interface with no methods or constants.
 */
package cc.megaman.led.database;

public interface SettingHolder {
}
