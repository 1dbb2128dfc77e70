/*
 * Edits the condition settings of one trigger, which is looked up in TriggerDatabase by the id
 * extra. ConditionManager builds the condition views: it loads all of them first, then either adds
 * one blank condition or loads the stored settings string. onPause writes the conditions back as a
 * string and closes the database, while Done only finishes.
 */
package hu.zenveza.notifications.pro.triggers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;

import hu.zenveza.notifications.free.R;

// the trigger settings screen
public class SettingsEdit extends Activity {

	private String tag = this.getClass().getSimpleName();

	TriggerDatabase db;
	ConditionManager conditionManager;
	Trigger trigger;
    Switch quietSwitch;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new TriggerDatabase(this);
		trigger=db.findById(getIntent().getLongExtra("id", 0));
		conditionManager=new ConditionManager(this, PreferenceManager.getDefaultSharedPreferences(this));
		setContentView(R.layout.trigger_settings);
        quietSwitch=(Switch) findViewById(R.id.swQuiet);
        quietSwitch.setVisibility(View.GONE);
		conditionManager.loadAll();
		if(trigger.settings==null)
			AddCondition(null);
		else
			conditionManager.loadConditions(trigger.settings);    
	}
	
	public void AddCondition(View view){
		conditionManager.addCondition();
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code of any child activity is passed to the condition manager, whatever the
		// request code.
		conditionManager.showCondition(resultCode);
    }
    
	public void RemoveCondition(View view){
		((View)view.getParent()).setVisibility(View.GONE);
		conditionManager.updateAddButton();
	}

	protected void onPause() {
		trigger.settings=conditionManager.toConditionString();
		db.update(trigger);
		db.close();
		super.onPause();
	}
	
	public void Done(View view){
		finish();
	}
}
