/*
 * Keeps a trigger's setting rows on an activity screen in step with a comma-separated condition
 * string and with stored preferences. Each setting is one row: a checkbox whose visibility marks
 * the setting as part of the trigger, and a spinner that holds its value. loadConditions or
 * loadAll fills the rows, showCondition and addCondition add rows, and toConditionString reads the
 * visible rows back into a string that loadConditions can parse again.
 */
package hu.zenveza.notifications.pro.triggers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.NotifyUtils;
import hu.zenveza.notifications.pro.util.MultiSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ConditionManager {
  /**
   * The four arrays are paired by index. keys and valueArrays have eight entries, while
   * checkBoxIds and spinnerIds have a ninth, the detail row, which every loop over keys.length
   * skips and the detail methods handle by name.
   */
  static final String[] keys = {
          "car",
          "show",
          "wave",
          "shake",
          "reply",
          "voice",
          "duck",
          "stream"
  };
  static final int[] checkBoxIds = {
          R.id.cbCar,
          R.id.cbShow,
          R.id.cbWave,
          R.id.cbShake,
          R.id.cbReply,
          R.id.cbPrompt,
          R.id.cbDuck,
          R.id.cbStream,
          R.id.cbDetail
  };
  static final int[] spinnerIds = {
          R.id.sCar,
          R.id.sShow,
          R.id.sWave,
          R.id.sShake,
          R.id.sReply,
          R.id.sPrompt,
          R.id.sDuck,
          R.id.sStream,
          R.id.sDetail
  };
  static final int[] valueArrays = {
          R.array.pref_car_values,
          R.array.pref_show_values,
          R.array.pref_on_off_values,
          R.array.pref_on_off_values,
          R.array.pref_reply_values,
          R.array.pref_voice_values,
          R.array.pref_duck_values,
          R.array.pref_stream_values
  };

  SharedPreferences prefs;
  Activity activity;

  public ConditionManager(Activity activity, SharedPreferences prefs) {
    this.activity = activity;
    this.prefs = prefs;
  }

  /**
   * Each comma-separated entry is offered to every key, so an entry "wave=<value>" shows the wave
   * row and selects that value. An entry "quiet" turns the quiet switch off; without it the switch
   * keeps its state, and rows not named stay as they were.
   */
  public void loadConditions(String conditions) {
    for (String kvp : conditions.split(",")) {
      for (int i = 0; keys.length > i; i++) {
        applySpinnerEntry(keys[i], checkBoxIds[i], spinnerIds[i], valueArrays[i], kvp);
      }
      applyDetailEntry("detail", R.id.cbDetail, R.id.sDetail, R.array.pref_detail_values, kvp);
      if (kvp.equals("quiet"))
        ((Switch) activity.findViewById(R.id.swQuiet)).setChecked(false);
    }
  }

  /**
   * A missing string preference reads as "x" and a missing on/off one as on.
   */
  private void loadSpinner(String key, int checkBoxId, int spinnerId, int valuesId) {
    String storedValue;
    // on/off preferences are stored as booleans, shown as "y"/"n"
    if (valuesId == R.array.pref_on_off_values)
      storedValue = prefs.getBoolean(key, true) ? "y" : "n";
    else
      storedValue = prefs.getString(key, "x");
    // i advances only on a miss, so it equals the index of the match; if nothing matches, the
    // spinner's selection is left unchanged.
    int i = 0;
    for (String value : activity.getResources().getStringArray(valuesId)) {
      if (value.equals(storedValue)) ((Spinner) activity.findViewById(spinnerId)).setSelection(i);
      else i++;
    }
  }

  private void loadDetailSpinner(String key, int checkBoxId, int spinnerId, int valuesId) {
    // The selected detail items come from the "mDetail" string set, which is empty when absent.
    Set<String> set = prefs.getStringSet("mDetail", new HashSet<String>());

    MultiSpinner spinner = (MultiSpinner) activity.findViewById(spinnerId);
    spinner.setItems(Arrays.asList(activity.getResources().getStringArray(valuesId)), new ArrayList<String>(set), "All", null, activity.getResources().getStringArray(R.array.pref_detail_letters));
  }

  private void applyDetailEntry(String key, int checkBoxId, int spinnerId, int valuesId, String kvp) {
    // Only the text before the first "=" is compared; the selection is parsed from the whole entry
    // by NotifyUtils.parseDetails.
    String entryKey = kvp.split("=")[0];
    if (entryKey.equals(key)) {
      activity.findViewById(checkBoxId).setVisibility(View.VISIBLE);
      MultiSpinner spinner = (MultiSpinner) activity.findViewById(spinnerId);
      spinner.setItems(Arrays.asList(activity.getResources().getStringArray(valuesId)), new ArrayList<String>(NotifyUtils.parseDetails(kvp)), "All", null, activity.getResources().getStringArray(R.array.pref_detail_letters));
    }
  }

  private void applySpinnerEntry(String key, int checkBoxId, int spinnerId, int valuesId, String kvp) {
    int i;
    String[] keyAndValue = kvp.split("=");
    if (keyAndValue[0].equals(key)) {
      activity.findViewById(checkBoxId).setVisibility(View.VISIBLE);
      i = 0;
      for (String value : activity.getResources().getStringArray(valuesId)) {
        if (value.equals(keyAndValue[1])) ((Spinner) activity.findViewById(spinnerId)).setSelection(i);
        else i++;
      }
    }
  }

  public void loadAll() {
    for (int i = 0; keys.length > i; i++) {
      loadSpinner(keys[i], checkBoxIds[i], spinnerIds[i], valueArrays[i]);
    }
    loadDetailSpinner("detail", R.id.cbDetail, R.id.sDetail, R.array.pref_detail_values);
  }

  public String toConditionString() {
    int i;
    // The string starts with "quiet" when the switch is off. Example: switch off and only the wave
    // row shown at position 0 gives "quiet,wave=" plus the first value of its array; with the
    // switch on, the leading comma is stripped at the end.
    String condition = ((Switch) activity.findViewById(R.id.swQuiet)).isChecked() ? "" : "quiet";
    for (i = 0; keys.length > i; i++) {
      if (activity.findViewById(checkBoxIds[i]).getVisibility() == View.VISIBLE) {
        String[] values = activity.getResources().getStringArray(valueArrays[i]);
        condition += "," + keys[i] + "=" + values[((Spinner) activity.findViewById(spinnerIds[i])).getSelectedItemPosition()];
      }
    }
    if (activity.findViewById(R.id.cbDetail).getVisibility() == View.VISIBLE) {
      // Commas are removed from the detail selection so it stays one entry when the string is
      // split on commas again.
      condition += ",detail=" + ((MultiSpinner) activity.findViewById(R.id.sDetail)).getSelectedItemsString().replace(",", "");
    }
    return condition.startsWith(",") ? condition.substring(1) : condition;
  }

  public void addCondition() {
    int size = 0;
    for (int id : checkBoxIds)
      size += activity.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
    // ids of the settings already shown, filled from the end
    int[] ids = new int[size];
    // ids is filled from its last slot backwards, so it lists the shown rows in reverse
    // checkBoxIds order: with cbCar and cbWave shown it holds cbWave, then cbCar.
    for (int id : checkBoxIds)
      if (activity.findViewById(id).getVisibility() == View.VISIBLE) ids[--size] = id;
    Intent intent = new Intent(activity, AddTriggerPiece.class);
    intent.putExtra("ids", ids);
    intent.putExtra("layout", R.layout.trigger_add_setting);
    activity.startActivityForResult(intent, 1);
  }

  public void updateAddButton() {
    int size = 0;
    for (int id : checkBoxIds)
      size += activity.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
    // The add button disappears once all nine rows, detail included, are shown.
    activity.findViewById(R.id.add).setVisibility(size >= checkBoxIds.length ? View.GONE : View.VISIBLE);
  }

  public void showCondition(int checkBoxId) {
    try {
      activity.findViewById(checkBoxId).setVisibility(View.VISIBLE);
      updateAddButton();
      for (int i = 0; checkBoxIds.length > i; i++) {
        // Clicking the matching spinner opens its choices straight away so the new row gets a
        // value.
        if (checkBoxIds[i] == checkBoxId)
          activity.findViewById(spinnerIds[i]).performClick();
      }
    } catch (Exception e) {}
  }
}
