/*
 * Dialog preference for picking an integer from 0 to max on a SeekBar built in code. The
 * constructor reads dialogMessage, text (used as a unit suffix), defaultValue and max from the
 * android XML attributes. onCreateDialogView builds the layout and loads the saved value, and
 * onProgressChanged renders the number. showDialog rebinds the positive button, so onClick saves
 * the value, fires the change listener and closes the dialog.
 */
package hu.zenveza.notifications.pro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private SeekBar seekBar;
	private TextView messageView;
	private TextView valueView;
	
	private String dialogMessage;
	private int currentValue = 0;
	private int defaultValue;
	private int maxValue;
	private String suffix;
	private Context context;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		
		// Each attribute may be a resource reference or a literal; a resID of 0 means it is read
		// as a raw string, which is null when the attribute is absent.
		int resID = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
		if (resID == 0) {
		dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","dialogMessage");
		} else {
			dialogMessage = context.getString(resID);
		}
		
		resID = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
		if (resID == 0) {
		suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		} else {
			suffix = context.getString(resID);
		}
		
		// Falls back to a default of 0 and a maximum of 100 when these attributes are missing.
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","defaultValue", 0);
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","max", 100);

	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6,6,6,6);

        messageView = new TextView(context);
        messageView.setPadding(30,10,30,10);
        if (dialogMessage != null)
        	messageView.setText(dialogMessage);
        layout.addView(messageView);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(24);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);	   
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));    
        
        // The saved value is reloaded each time the view is built, falling back to defaultValue,
        // so a reopened dialog starts where the last save left it.
        if (shouldPersist())
        	currentValue = getPersistedInt(defaultValue);

        seekBar.setMax(maxValue);
        // The listener is registered before this call, so a progress change fills valueView with
        // the initial number.
        seekBar.setProgress(currentValue);
        return layout;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v); 
		seekBar.setMax(maxValue);
		seekBar.setProgress(currentValue);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
	    // When restoring, the saved value is read with the defaultValue field as fallback.
	    // Otherwise the given default is cast to Integer, which throws if it is anything else.
	    if (restore)
	    	currentValue = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
	    else 
	    	currentValue = (Integer)defaultValue;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// A suffix of the form "A:B" splits the value into units of 60: 135 becomes "2 A 15 B",
		// and 45 becomes just "45 B".
		if (suffix!=null && suffix.contains(":")){
			//set up minutes
			valueView.setText((value<60?"":String.valueOf(value/60)+(" "+suffix.split(":")[0]) + " ")+
					String.valueOf(value - (value/60)*60) + (" " + suffix.split(":")[1]));
		} else {
		// Plain case: the number plus an optional suffix, for example 30 with "%" gives "30 %".
		String t = String.valueOf(value);  
        valueView.setText(suffix == null ? t : t.concat(" "+suffix));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {}
	
	@Override
	public void showDialog(Bundle state) {
		super.showDialog(state);
		
	    // Must follow super.showDialog, because the dialog exists only then; replacing the
	    // listener routes the button to onClick below.
	    Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
	    positiveButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {		
		// The progress is stored and reported only when persistence is on; the dialog is dismissed
		// either way.
		if(shouldPersist()) {
			currentValue = seekBar.getProgress();
			persistInt(seekBar.getProgress());
			callChangeListener(Integer.valueOf(seekBar.getProgress()));
			}
		getDialog().dismiss();
	}

}
