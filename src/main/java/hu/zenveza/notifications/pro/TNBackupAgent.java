/*
 * Adds one named shared-preferences file to the system key-value backup under the key
 * defaultPrefs, so its settings can be restored later.
 */
package hu.zenveza.notifications.pro;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class TNBackupAgent extends BackupAgentHelper {
	  @Override
	  public void onCreate() {
	    addHelper("defaultPrefs", new SharedPreferencesBackupHelper(
	        this, "hu.zenveza.notifications.free_preferences"));
	  }
}
