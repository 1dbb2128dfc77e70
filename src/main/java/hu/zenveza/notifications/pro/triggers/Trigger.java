/*
 * Holds one trigger: seven optional condition strings, a settings string and display fields, with
 * conversion to database values, comparison of conditions and a text dump.
 */
package hu.zenveza.notifications.pro.triggers;

import android.content.ContentValues;

public class Trigger {
  public int sort = -1;
  /**
   * TriggerAdapter picks its status icon at status + 2, so it can show values from -2 to 2.
   */
  public int status = 1;
  public String wifi;
  public String bt;
  public String time;
  public String power;
  public String plug;
  public String notification;
  public String day;
  public long id;
  public String settings;
  public String active = null;
  public int summary = -1;
  public boolean easy = false;

  /**
   * Column names equal the field names; id is left out of the values.
   */
  public ContentValues toContentValues() {
    ContentValues v = new ContentValues();
    v.put("sort", sort);
    v.put("status", status);
    v.put("wifi", wifi);
    v.put("bt", bt);
    v.put("time", time);
    v.put("power", power);
    v.put("plug", plug);
    v.put("notification", notification);
    v.put("day", day);
    v.put("settings", settings);
    v.put("summary", summary);
    v.put("active", active);
    v.put("easy", easy);
    return v;
  }

  /**
   * Compares only the seven condition fields: two nulls match, a null against a value does not,
   * and otherwise equals decides. Settings, status, sort, summary, active and easy are ignored.
   */
  public boolean sameAs(Trigger trigger) {
    if (trigger == null) return false;
    if ((wifi != null || trigger.wifi != null) && (wifi == null || trigger.wifi == null || !wifi.equals(trigger.wifi)))
      return false;
    if ((bt != null || trigger.bt != null) && (bt == null || trigger.bt == null || !bt.equals(trigger.bt)))
      return false;
    if ((time != null || trigger.time != null) && (time == null || trigger.time == null || !time.equals(trigger.time)))
      return false;
    if ((power != null || trigger.power != null) && (power == null || trigger.power == null || !power.equals(trigger.power)))
      return false;
    if ((plug != null || trigger.plug != null) && (plug == null || trigger.plug == null || !plug.equals(trigger.plug)))
      return false;
    if ((notification != null || trigger.notification != null) && (notification == null || trigger.notification == null || !notification.equals(trigger.notification)))
      return false;
    if ((day != null || trigger.day != null) && (day == null || trigger.day == null || !day.equals(trigger.day)))
      return false;
    return true;
  }

  public Boolean[] conditions() {
    // The order is day, time, wifi, bt, power, plug, notification, the same order in which
    // TriggerAdapter shows them.
    return new Boolean[] { day != null, time != null, wifi != null, bt != null, power != null, plug != null, notification != null };
  }

  public void clearConditions() {
    day = null;
    notification = null;
    plug = null;
    power = null;
    time = null;
    bt = null;
    wifi = null;
  }

  public String describe(String prefix) {
    // Null fields print as "null": prefix "T:" with only wifi "home" set gives
    // "T:home,null,null,null,null,null,null".
    return prefix + wifi + "," + bt + "," + time + "," + power + "," + plug + "," + notification + "," + day;
  }
}
