/*
 * Fills each row of a trigger list from a database cursor, showing the trigger's status, summary
 * time, active handle, up to three conditions and up to six settings. newView inflates a row and
 * stores its views in a TriggerViewHolder as the row's tag. bindView reads the Trigger at the
 * cursor's position with TriggerDatabase.readRow and sets every slot, hiding the unused ones,
 * because row views are recycled. notifyDataSetChanged swaps in a fresh queryAll cursor before the
 * usual refresh.
 */
package hu.zenveza.notifications.pro.triggers;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.zenveza.notifications.free.R;

import java.util.Arrays;
import java.util.List;

public class TriggerAdapter extends CursorAdapter {
  /**
   * Indexed by status + 2, so statuses -2 to 2 map to these five icons in order.
   */
  private static final int[] statusIcons = {
          R.drawable.status_2,
          R.drawable.status_1,
          R.drawable.status0,
          R.drawable.status1,
          R.drawable.status2
  };
  /**
   * detailNames and detailIcons are paired by index; a settings key is looked up here to find its
   * icon.
   */
  private static final List<String> detailNames = Arrays.asList("car", "show", "reply", "voice", "detail", "wave", "shake", "duck", "stream");
  private static final int[] detailIcons = {
          R.drawable.ic_car,
          R.drawable.ic_show,
          R.drawable.ic_voice_search,
          R.drawable.ic_prompt,
          R.drawable.ic_detail,
          R.drawable.ic_wave,
          R.drawable.ic_shake,
          R.drawable.ic_music,
          R.drawable.ic_stream
  };

  private Context context;
  private String tag = getClass().getSimpleName();
  private LayoutInflater inflater;
  /**
   * Guards notifyDataSetChanged against running again while it is swapping the cursor.
   */
  private boolean notifying = false;
  private TriggerDatabase database;
  private boolean odd = false;

  public TriggerAdapter(final Context context, final int rowLayout, final TriggerDatabase database) {
    // autoRequery is false; this adapter refreshes its data by requerying in notifyDataSetChanged.
    super(context, database.queryAll(), false);
    this.context = context;
    this.database = database;
    this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public void notifyDataSetChanged() {
    if (notifying) return;
    notifying = true;

    // changeCursor closes the previous cursor, so each refresh leaves only the new queryAll cursor
    // open in the adapter.
    changeCursor(database.queryAll());

    super.notifyDataSetChanged();
    notifying = false;
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View v = inflater.inflate(R.layout.trigger_row, parent, false);

    // bindView fills three condition slots and six setting slots of this holder by index.
    TriggerViewHolder holder = new TriggerViewHolder();
    holder.iconHandle = (ImageView) v.findViewById(R.id.handle);
    holder.iconStatus = (ImageView) v.findViewById(R.id.status);
    holder.iconSummary = (ImageView) v.findViewById(R.id.summary_img);
    holder.labelSummary = (TextView) v.findViewById(R.id.summary_text);
    holder.statusIcons[0] = (ImageView) v.findViewById(R.id.condition_img_0);
    holder.statusIcons[1] = (ImageView) v.findViewById(R.id.condition_img_1);
    holder.statusIcons[2] = (ImageView) v.findViewById(R.id.condition_img_2);
    holder.detailIcons[0] = (ImageView) v.findViewById(R.id.setting_img_0);
    holder.detailIcons[1] = (ImageView) v.findViewById(R.id.setting_img_1);
    holder.detailIcons[2] = (ImageView) v.findViewById(R.id.setting_img_2);
    holder.detailIcons[3] = (ImageView) v.findViewById(R.id.setting_img_3);
    holder.detailIcons[4] = (ImageView) v.findViewById(R.id.setting_img_4);
    holder.detailIcons[5] = (ImageView) v.findViewById(R.id.setting_img_5);
    holder.statusLabels[0] = (TextView) v.findViewById(R.id.condition_text_0);
    holder.statusLabels[1] = (TextView) v.findViewById(R.id.condition_text_1);
    holder.statusLabels[2] = (TextView) v.findViewById(R.id.condition_text_2);
    holder.detailLabels[0] = (TextView) v.findViewById(R.id.setting_text_0);
    holder.detailLabels[1] = (TextView) v.findViewById(R.id.setting_text_1);
    holder.detailLabels[2] = (TextView) v.findViewById(R.id.setting_text_2);
    holder.detailLabels[3] = (TextView) v.findViewById(R.id.setting_text_3);
    holder.detailLabels[4] = (TextView) v.findViewById(R.id.setting_text_4);
    holder.detailLabels[5] = (TextView) v.findViewById(R.id.setting_text_5);
    holder.labelMoreConditions = (TextView) v.findViewById(R.id.condition_more);
    holder.labelNoCondition = (TextView) v.findViewById(R.id.no_condition_text);
    holder.labelNoSetting = (TextView) v.findViewById(R.id.no_setting_text);
    holder.iconNoCondition = (ImageView) v.findViewById(R.id.no_condition_img);
    holder.iconNoSetting = (ImageView) v.findViewById(R.id.no_setting_img);
    v.setTag(holder);
    return v;
  }

  @Override
  public void bindView(View v, Context c, Cursor cursor) {
    final TriggerViewHolder holder = (TriggerViewHolder) v.getTag();

    // readRow builds a Trigger from the cursor's current row; rowId keeps its id on the holder.
    final Trigger trigger = TriggerDatabase.readRow(cursor);
    holder.rowId = trigger.id;

    holder.iconStatus.setImageResource(statusIcons[trigger.status + 2]);
    // Summary -1 dims the icon and hides the label; 0 shows the icon fully with no label; 5 shows
    // "5s".
    holder.iconSummary.setAlpha(trigger.summary < 0 ? 0.15f : 1f);
    holder.labelSummary.setVisibility(trigger.summary < 1 ? View.INVISIBLE : View.VISIBLE);
    holder.labelSummary.setText(trigger.summary + "s");

    // The handle shows as on when active holds any non-empty text.
    holder.iconHandle.setImageResource(trigger.active == null || trigger.active.isEmpty() ? R.drawable.handle_off : R.drawable.handle_on);

    // at most three conditions are shown, the rest is marked as "more"
    int statusIndex = 0;
    boolean showMoreConditions = false;

    // The day needs no limit check because it is always the first candidate.
    if (trigger.day != null) {
      holder.statusIcons[statusIndex].setImageResource(R.drawable.condition_day);
      holder.statusLabels[statusIndex].setText(trigger.day);
      statusIndex++;
    }
    if (trigger.time != null) {
      if (statusIndex >= 3)
        showMoreConditions = true;
      else {
        holder.statusIcons[statusIndex].setImageResource(R.drawable.condition_time);
        // Each dash starts a new line, so "08:00-17:00" shows as "08:00" over "-17:00".
        holder.statusLabels[statusIndex].setText(trigger.time.replace("-","\n-"));
        statusIndex++;
      }
    }
    if (trigger.wifi != null) {
      if (statusIndex >= 3)
        showMoreConditions = true;
      else {
        holder.statusIcons[statusIndex].setImageResource(R.drawable.condition_wifi);
        holder.statusLabels[statusIndex].setText(trigger.wifi);
        statusIndex++;
      }
    }
    if (trigger.bt != null) {
      if (statusIndex >= 3)
        showMoreConditions = true;
      else {
        holder.statusIcons[statusIndex].setImageResource(R.drawable.condition_bt);
        holder.statusLabels[statusIndex].setText(trigger.bt);
        statusIndex++;
      }
    }
    if (trigger.power != null) {
      if (statusIndex >= 3)
        showMoreConditions = true;
      else {
        holder.statusIcons[statusIndex].setImageResource(R.drawable.condition_power);
        holder.statusLabels[statusIndex].setText(trigger.power);
        statusIndex++;
      }
    }
    if (trigger.plug != null) {
      if (statusIndex >= 3)
        showMoreConditions = true;
      else {
        holder.statusIcons[statusIndex].setImageResource(R.drawable.condition_plug);
        holder.statusLabels[statusIndex].setText(trigger.plug);
        statusIndex++;
      }
    }
    if (trigger.notification != null) {
      if (statusIndex >= 3)
        showMoreConditions = true;
      else {
        holder.statusIcons[statusIndex].setImageResource(R.drawable.condition_notification);
        holder.statusLabels[statusIndex].setText(trigger.notification);
        statusIndex++;
      }
    }

    // Example: with day, wifi, power and plug set, the three slots take day, wifi and power, and
    // plug only turns on the "more" label.
    holder.labelNoCondition.setVisibility(statusIndex > 0 ? View.INVISIBLE : View.VISIBLE);
    holder.iconNoCondition.setVisibility(statusIndex > 0 ? View.INVISIBLE : View.VISIBLE);
    holder.labelMoreConditions.setVisibility(showMoreConditions ? View.VISIBLE : View.INVISIBLE);

    // Slots past statusIndex are hidden so a recycled row shows none of its previous trigger's
    // conditions.
    for (int i = 0; 3 > i; i++) {
      holder.statusIcons[i].setVisibility(i < statusIndex ? View.VISIBLE : View.INVISIBLE);
      holder.statusLabels[i].setVisibility(i < statusIndex ? View.VISIBLE : View.INVISIBLE);
    }

    // The no-condition icon carries the trigger id as a string tag.
    holder.iconNoCondition.setTag("" + trigger.id);

    int detailIndex = 0;

    if (trigger.settings != null && !trigger.settings.isEmpty()) {
      String[] details = trigger.settings.split(",");
      // Only the first six entries are drawn; detailIndex counts the slots used, including entries
      // that fail below.
      for (; Math.min(6, details.length) > detailIndex; detailIndex++) {
        String[] setting = details[detailIndex].split("=");
        try {
          // An unknown key gives indexOf -1 and an entry without "=" has no setting[1]; both throw
          // and land in the catch.
          holder.detailIcons[detailIndex].setImageResource(detailIcons[detailNames.indexOf(setting[0])]);
          holder.detailLabels[detailIndex].setText(setting[1]);
          holder.detailIcons[detailIndex].setVisibility(View.VISIBLE);
          holder.detailLabels[detailIndex].setVisibility(View.VISIBLE);
        } catch (Exception e) {
          e.printStackTrace();
          // an unknown setting leaves its slot empty rather than showing the recycled row's one
          holder.detailIcons[detailIndex].setVisibility(View.INVISIBLE);
          holder.detailLabels[detailIndex].setVisibility(View.INVISIBLE);
        }
      }
    }

    // detailIndex counts attempted entries rather than successful ones, so any non-empty settings
    // string hides the no-setting marker.
    holder.labelNoSetting.setVisibility(detailIndex > 0 ? View.INVISIBLE : View.VISIBLE);
    holder.iconNoSetting.setVisibility(detailIndex > 0 ? View.INVISIBLE : View.VISIBLE);
    // Hides the remaining slots up to six, clearing what a recycled row showed.
    for (; 6 > detailIndex; detailIndex++) {
      holder.detailIcons[detailIndex].setVisibility(View.INVISIBLE);
      holder.detailLabels[detailIndex].setVisibility(View.INVISIBLE);
    }

    // Odd cursor positions get the trigger_even color and even ones trigger_odd, so position 0
    // uses trigger_odd.
    odd = cursor.getPosition() % 2 != 0;
    v.findViewById(R.id.trigger_row).setBackgroundColor(c.getResources().getColor(odd ? R.color.trigger_even : R.color.trigger_odd));
  }
}
