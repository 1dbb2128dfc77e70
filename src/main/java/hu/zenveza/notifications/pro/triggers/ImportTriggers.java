/*
 * Shows a screen for trigger text shared in through the launching intent's EXTRA_TEXT and lets the
 * user act on it with the keep, replace and cancel methods. The sign of triggerCount picks the
 * screen state: the message shown and which buttons stay visible. Keep either opens the store
 * listing or imports with mode 1, while replace asks for confirmation in a dialog before importing
 * with mode 2. Both then open TriggerList and finish. The replacing flag lets onPause tell a pause
 * during the replace flow from leaving the screen.
 */
package hu.zenveza.notifications.pro.triggers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import hu.zenveza.notifications.free.R;

// the activity that imports shared triggers
public class ImportTriggers extends Activity {

	private String tag = this.getClass().getSimpleName();
	Context appContext;
	String importedText;
	/**
	 * Above zero shows a count message, below zero the upgrade offer, and zero a note that there
	 * are no triggers.
	 */
	int triggerCount;
	/**
	 * Set by replace and cleared by onResume; while it is true, onPause leaves the activity open.
	 */
	boolean replacing=false;
	Activity activity=this;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		appContext=getApplicationContext();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.triggers_import);
		TriggerDatabase db=new TriggerDatabase(this);
		importedText=getIntent().getStringExtra(Intent.EXTRA_TEXT);
		// a negative count shows the upgrade offer
		triggerCount = -1;

        if (triggerCount > 0) {
            ((TextView) findViewById(R.id.text))
                    .setText(String
                            .format(getResources().getString(R.string.import_triggers_msg),
                                    triggerCount));
        } else if (triggerCount < 0) {
            ((TextView) findViewById(R.id.text))
                    .setText(R.string.import_free_upgrade);
            // In the upgrade state keep is relabelled as the go-pro button and replace is hidden.
            findViewById(R.id.replace).setVisibility(View.GONE);
            ((Button)findViewById(R.id.keep)).setText(R.string.b_gopro);
        } else {
            ((TextView) findViewById(R.id.text))
                    .setText(R.string.import_no_triggers);
            // With nothing to import only the replace button remains, relabelled to close.
            findViewById(R.id.keep).setVisibility(View.GONE);
            findViewById(R.id.cancel).setVisibility(View.GONE);
            ((Button)findViewById(R.id.replace)).setText(R.string.close);
        }
		db.close();
	}
			
	public void cancel(View view){finish();}

    @Override
    protected void onPause() {
		// Unless replace has set the flag, any pause finishes the activity.
		if(!replacing) finish();
        super.onPause();
    }

    @Override
    protected void onResume() {
		replacing=false;
        super.onResume();
    }


    public void replace(View view){
		if(triggerCount==0) finish();
		replacing=true;
		new AlertDialog.Builder(this).setTitle(R.string.replace)
		.setMessage(R.string.message_replace)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
   	        public void onClick(DialogInterface dialog, int whichButton) {
   	        	dialog.dismiss();
   	        }
    	})
    	.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    			TriggerDatabase db=new TriggerDatabase(appContext);
    			db.importTriggers(2,importedText);
    			db.close();
    	        startActivity(new Intent(appContext, TriggerList.class));
    	        dialog.dismiss();
    	        // activity holds the outer activity, since inside the listener this refers to the
    	        // listener.
    	        activity.finish();
    	    }
    	})
		.setIcon(android.R.drawable.stat_sys_download)
		.show();
	}
	
	public void keep(View view){
        if (triggerCount < 0) {
            // Below zero keep acts as the upgrade button: it opens the store listing and returns
            // without importing.
            Uri market = Uri.parse("market://details?id=hu.zenveza.notifications.pro");
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, market));
            } catch(Exception e) {
                // If no app handles market links, startActivity throws, so a toast is shown
                // instead.
                Toast.makeText(getApplicationContext(), R.string.toast_no_market, Toast.LENGTH_LONG).show();
            }
            return;
        }
		TriggerDatabase db=new TriggerDatabase(appContext);
		db.importTriggers(1,importedText);
		db.close();
        startActivity(new Intent(appContext, TriggerList.class));
		finish();
	}	
}
