/*
 * Edit screen for the plug-in's stored setting. It reuses the trigger settings layout with a
 * ConditionManager on the default preferences; on a fresh start it loads all conditions and then,
 * if the host passed a valid bundle, the conditions from its message. On finish, unless the user
 * chose not to save, the conditions are turned back into a string that is returned to the host
 * both inside a new bundle and as a shortened blurb.
 */
package hu.zenveza.notifications.pro.tasker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.tasker.plugin.TaskerBundle;
import hu.zenveza.notifications.pro.tasker.plugin.TaskerChecks;
import hu.zenveza.notifications.pro.triggers.ConditionManager;

/**
 * This is the "Edit" activity for a Locale Plugin.
 */
public final class EditActivity extends PluginActivity
{
	ConditionManager conditions;
	private SharedPreferences preferences;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TaskerChecks.check(getIntent());
        preferences = PreferenceManager.getDefaultSharedPreferences(EditActivity.this);

        final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        TaskerChecks.check(localeBundle);

        setContentView(R.layout.trigger_settings);
        // The done button is hidden; the screen is left through finish or the menu.
        findViewById(R.id.done).setVisibility(View.GONE);
        conditions = new ConditionManager(this, preferences);

        // After recreation the saved instance state is present and nothing is reloaded.
        if (savedInstanceState == null) {
        	conditions.loadAll();
            if (TaskerBundle.isValidBundle(localeBundle))
            {
                final String message = localeBundle.getString(TaskerBundle.EXTRA_STRING_MESSAGE);
                conditions.loadConditions(message);
            }
        }
    	// With disable_tasker set the user is only warned; editing still works.
    	if (preferences.getBoolean("disable_tasker", false) == true)
    	{
    		Toast.makeText(this, R.string.tasker_disabled, Toast.LENGTH_SHORT).show();
    	}
    }

    @Override
    public void finish()
    {
        if (!shouldSkipSave())
        {
            final String message = conditions.toConditionString();
            // An empty condition string sets no result, so the host gets the activity's default
            // cancelled result.
            if (message.length() > 0)
            {
	            final Intent resultIntent = new Intent();
	
	            {
	                final Bundle storeAndForwardExtras = TaskerBundle.buildBundle(getApplicationContext(), message);
	
	                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", storeAndForwardExtras);
	            }
	
	            /*
	             * The blurb is concise status text to be displayed in the host's UI.
	             */
	            {
	                final String blurb = truncateBlurb(getApplicationContext(), message);
	                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
	            }
	            
	            setResult(RESULT_OK, resultIntent);
			}
        }
        super.finish();
    }

    /**
     * Truncates the message to the maximum blurb length defined in the resources.
     *
     * @param context Application context.
     * @param message The message that will be truncated.
     * @return Truncated blurb.
     */
    static String truncateBlurb(final Context context, final String message)
    {
        final int maxBlurbLength = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);

        if (message.length() > maxBlurbLength)
        {
            // With a limit of 60, a 75-character message keeps only its first 60 characters.
            return message.substring(0, maxBlurbLength);
        }

        return message;
    }
    
    public void AddCondition(View v) 
	{ 
    	conditions.addCondition();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
    	// The result code, not the request code, is handed on as the condition to show.
    	conditions.showCondition(resultCode);
    }

    public void RemoveCondition(View v) 
    {
    	((View)v.getParent()).setVisibility(View.GONE);
    	// Hiding a row can make room again, so the add button's visibility is rechecked.
    	conditions.updateAddButton();
    }
}
