/*
 * Picker screen opened for a result: it clears TriggerList.awaitingResult, shows the layout named
 * by the "layout" extra, and hides every view whose id is in the "ids" extra so rows already in
 * use are not offered again. Both pick handlers here only show a dialog that links to the pro
 * package's store page.
 */
package hu.zenveza.notifications.pro.triggers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import hu.zenveza.notifications.free.R;

public class AddTriggerPiece extends Activity 
{
	private String logTag = this.getClass().getSimpleName();
	private int layoutId;
	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		TriggerList.awaitingResult = false;
		super.onCreate(savedInstanceState);
		layoutId = getIntent().getIntExtra("layout", R.layout.trigger_add_condition);
		setContentView(layoutId);
		
		// Any failure, such as an id that is not in this layout, closes the screen.
		try
		{
			if (getIntent().hasExtra("ids")) 
			{
				for (int id: getIntent().getIntArrayExtra("ids")) 
				{
					findViewById(id).setVisibility(View.GONE);
				}
			}
		}
		catch (Exception e)
		{
			finish();
		}
	}

	public void AddCondition(View v) 
	{ 
		showProDialog(R.string.new_trigger);
	}
    public void SetStatus(View v) 
    {
    	showProDialog(R.string.new_trigger);
    }

    /**
     * id is the string resource used as the dialog title.
     */
    public void showProDialog(int id) 
    {
    	new AlertDialog.Builder(this)
    	.setTitle(id)
    	.setMessage(R.string.pro_only)
    	.setPositiveButton(R.string.b_gopro, new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int id) 
    		{
    			Uri uri = Uri.parse("market://details?id=hu.zenveza.notifications.pro");
    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    			try 
    			{
    				startActivity(intent);
    			} catch (Exception e) 
    			{
    				// startActivity throws when no app handles the market URI, and a toast is
    				// shown instead.
    				Toast.makeText(getApplicationContext(), R.string.toast_no_market, Toast.LENGTH_LONG).show();
    			}
    			dialog.dismiss();
    		} 
    	}) 
    	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int id) 
    		{
    			dialog.dismiss();
    		}
    	}) 
    	.setIcon(R.drawable.b_gopro)
    	.show();			
	}

}
