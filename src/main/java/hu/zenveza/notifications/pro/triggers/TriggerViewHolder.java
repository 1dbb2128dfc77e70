/*
 * Caches one trigger row's views and database row id, with fixed slots for three status and six
 * detail icons and labels.
 */
package hu.zenveza.notifications.pro.triggers;

import android.widget.ImageView;
import android.widget.TextView;

public class TriggerViewHolder {
	long rowId;
    TextView labelNoCondition, labelNoSetting, labelSummary, labelMoreConditions;
    ImageView iconHandle, iconNoCondition, iconStatus, iconSummary, iconNoSetting;
    ImageView[] statusIcons = new ImageView[3];
    ImageView[] detailIcons = new ImageView[6];
    TextView[] statusLabels = new TextView[3];
    TextView[] detailLabels = new TextView[6];
}
