/*
 * Lets the user pick the delay in seconds before the summary readout for one trigger, passed in as
 * the id and delay extras. The seek bar's listener keeps the label in step with the value. The
 * initial progress is set after the listener is attached, so the label is filled. onPause stores
 * the current progress for the trigger through TriggerDatabase.
 */
package hu.zenveza.notifications.pro.triggers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import hu.zenveza.notifications.free.R;

// the summary readout delay edit screen
public class SummaryEdit extends Activity {

	private String tag = this.getClass().getSimpleName();
	SeekBar seekBar;
	TextView summaryText;
	int delay;
	long triggerId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() == null) {
			finish();
			return;
		}
		triggerId=getIntent().getLongExtra("id", 0);
		delay=getIntent().getIntExtra("delay", 0);
		setContentView(R.layout.trigger_summary_delay);
		seekBar=(SeekBar)findViewById(R.id.seekBar);
		summaryText=(TextView)findViewById(R.id.text);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				summaryText.setText(String
						.format("Start summary readout after %d\u00a0seconds:",progress));
			}
		});
		// With a delay of 0 the progress does not change, so the listener is not called and the
		// label keeps its layout text.
		seekBar.setProgress(delay);
	}

	protected void onPause() {
		TriggerDatabase db = new TriggerDatabase(this);
		// Saves on every pause, and Done only finishes, so leaving by back also keeps the value.
		db.setSummary(triggerId, seekBar.getProgress());
		db.close();
		super.onPause();
	}
	
	public void Done(View view){
		finish();
	}
}
