/*
 * Editor for the conditions of one stored trigger, found in TriggerDatabase by the "id" extra.
 * Each condition row is shown when the trigger's conditions() flag at the same index is true, and
 * its widgets are filled from the trigger's stored strings, most of which are a "+" or "-" sign
 * followed by a comma list. Wi-Fi and Bluetooth are switched on if needed to list known networks
 * and paired devices, then switched back off. Rows are added through AddTriggerPiece, which
 * answers with the chosen row's view id as its result code, and onPause writes the visible rows
 * back, saves them and starts TriggerMonitoringService.
 */
package hu.zenveza.notifications.pro.triggers;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.util.MultiSpinner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ConditionEdit extends Activity
{
	private String logTag = this.getClass().getSimpleName();
	Trigger condition;
	TriggerDatabase database;
	
	/**
	 * Index i must match index i of the trigger's conditions() flags, as onCreate maps one to the
	 * other; the add button disappears once all seven rows are shown.
	 */
	static final int conditionViewIds[] = {
		R.id.condition_day, R.id.condition_time, R.id.condition_wifi, 
		R.id.condition_bt, R.id.condition_power, R.id.condition_plug, R.id.condition_notification
	};
	
	/**
	 * Sunday first, like dayShortNames, so Calendar.DAY_OF_WEEK minus one indexes both.
	 */
	static final String dayLongNames[] = {
		"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

	/**
	 * Registered only when Wi-Fi was off; once it reports enabled it unregisters and nulls itself
	 * so onStop does not unregister it again, and lists networks with Wi-Fi to be turned off
	 * afterwards.
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context c, Intent i) 
		{
			// Continue once Wi-Fi is on
			if (i.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED) 
			{
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
				loadWifiNetworks(false);
			}
		}
	};
	/**
	 * Same pattern as wifiReceiver, for the Bluetooth adapter turning on.
	 */
	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context c, Intent i) 
		{
			// Continue once Bluetooth is on
			if (i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) 
			{
				unregisterReceiver(bluetoothReceiver);
				bluetoothReceiver = null;
				loadBluetoothDevices(false);
			}
		}
	};

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		final Calendar now = Calendar.getInstance();
		super.onCreate(savedInstanceState);
		database = new TriggerDatabase(this);
		condition = database.findById(getIntent().getLongExtra("id", 0));
		setContentView(R.layout.trigger_conditions);
		
		Boolean[] isVisible = condition.conditions();
		// Stays true only if no condition is set, in which case the add picker opens at the end of
		// onCreate.
		boolean showDialog = true;
		for (int i=0;i<isVisible.length;i++)
		{
			if (isVisible[i])
			{
				findViewById(conditionViewIds[i]).setVisibility(View.VISIBLE);
				showDialog = false;
			}
		}
		updateAddButton();
		
		daySpinner = (MultiSpinner) findViewById(R.id.spinner_day);
		// With no stored day, today is preselected: on a Tuesday DAY_OF_WEEK is 3, giving
		// dayShortNames[2], "Tu".
		daySpinner.setItems(
			Arrays.asList(dayLongNames), 
			Arrays.asList((condition.day == null ? dayShortNames[now.get(Calendar.DAY_OF_WEEK)-1] 
			                                  : condition.day ).split(",")), 
			"Every day (no filter)",
			null, dayShortNames);

		fromView = (TextView) findViewById(R.id.from);
		// Without a stored time the range starts at the current hour, e.g. 14:00.
		fromView.setText( condition.time == null ? String.format("%02d:00", now.get(Calendar.HOUR_OF_DAY)) : condition.time.split("-")[0] );
		toView = (TextView) findViewById(R.id.to);
		// The end is one hour later, with 23 wrapping to 00:00 by the modulo; a stored time
		// without a dash, such as "08:00", is used for both ends.
		toView.setText( condition.time == null ? String.format("%02d:00", (now.get(Calendar.HOUR_OF_DAY)+1)%24) : condition.time.split("-")[condition.time.contains("-") ? 1 : 0] );
		
		wifiToggle = (ToggleButton) findViewById(R.id.toggle_wifi);
		// A missing value or a leading "+" leaves the toggle on; a leading "-" turns it off.
		wifiToggle.setChecked(condition.wifi == null || condition.wifi.startsWith("+") );
		wifiSpinner = (MultiSpinner) findViewById(R.id.spinner_wifi);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		boolean wifiEnabled = wifiManager.isWifiEnabled();
		// If Wi-Fi is off it is turned on and listing waits for wifiReceiver; otherwise networks
		// are listed now and Wi-Fi stays on.
		if (!wifiEnabled) 
		{
			registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			wifiManager.setWifiEnabled(true);
		}
		else
		{
			loadWifiNetworks(true);
		}

		btToggle = (ToggleButton) findViewById(R.id.toggle_bt);
		btToggle.setChecked(condition.bt == null || condition.bt.startsWith("+") );
		btSpinner = (MultiSpinner) findViewById(R.id.spinner_bt);
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without any adapter the else branch runs and loadBluetoothDevices returns at once.
		boolean wasEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
		if (bluetoothAdapter != null && !wasEnabled) 
		{
			registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			bluetoothAdapter.enable();
		}
		else
		{
			loadBluetoothDevices(true);
		}
		
		powerToggle = (ToggleButton) findViewById(R.id.toggle_power);
		// Power stores the toggle's on or off label itself instead of a sign.
		powerToggle.setChecked(condition.power == null || condition.power.equals(powerToggle.getTextOn()) );
		plugToggle = (ToggleButton) findViewById(R.id.toggle_plug);
		plugToggle.setChecked(condition.plug == null || condition.plug.startsWith("+") );
		plugSpinner = (MultiSpinner) findViewById(R.id.spinner_plug);
		plugSpinner.setItems(
			Arrays.asList(dockNames), 
			Arrays.asList((condition.plug ==  null ? dockNames[0] : condition.plug.substring(1) ).split(",")), 
			"Any device",
			null, null);

		notificationToggle = (ToggleButton) findViewById(R.id.toggle_notification);
		notificationToggle.setChecked(condition.notification == null || condition.notification.startsWith("+") );
		notificationText = (EditText) findViewById(R.id.text_notification);
		notificationText.setText(condition.notification == null ? "" : condition.notification.substring(1) );

		// A trigger that already has settings shows the done icon on the done button.
		if (condition.settings != null)
		{
			ImageView v = (ImageView) findViewById(R.id.done);
			v.setImageResource(R.drawable.material_done);
		}

		if (showDialog)
		{
			AddCondition(null);
		}
	}

	MultiSpinner daySpinner;
	TextView fromView;
	TextView toView;
	ToggleButton wifiToggle;
	MultiSpinner wifiSpinner;
	ToggleButton btToggle;
	MultiSpinner btSpinner;
	ToggleButton powerToggle;
	ToggleButton plugToggle;
	MultiSpinner plugSpinner;
	ToggleButton notificationToggle;
	EditText notificationText;
	
	/**
	 * Lists two fixed choices followed by the names of paired devices and preselects the stored
	 * names after the sign; with restoreToEnabled false the adapter is turned off again, undoing
	 * the switch-on in onCreate.
	 */
	private void loadBluetoothDevices(boolean restoreToEnabled) 
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter==null) 
		{
			return;
		}
		List<String> labels = new LinkedList<String>();
		labels.add("Any device");
		labels.add("Any audio device");
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		for(BluetoothDevice bt : pairedDevices)
		{
			labels.add(bt.getName());
		}
		btSpinner.setItems( 
			labels,
			Arrays.asList(( condition.bt == null ? "Any device" : condition.bt.substring(1) ).split(",")), 
			"Any device",
			null, null);
		if (!restoreToEnabled) 
		{
    		bluetoothAdapter.disable();
		}
		
	}

	private void loadWifiNetworks(boolean restoreToEnabled) 
	{
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<String> labels = new LinkedList<String>();
		labels.add("Any network");
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		for( WifiConfiguration network : list ) 
		{
			if (network.SSID != null)
			{
				// Configured SSIDs carry quotes, which are stripped so a quoted "Home" is listed
				// as Home.
				labels.add(network.SSID.replace("\"", ""));
			}
		}
		wifiSpinner.setItems(  
			labels                  ,
			Arrays.asList(( condition.wifi == null ? "Any network" : condition.wifi.substring(1) ).split(",")), 
			"Any network",
			null, null);
		if (!restoreToEnabled) 
		{
    		wifiManager.setWifiEnabled(false);
		}
	}

	public void AddCondition(View v) 
	{ 
		// Collects the ids of rows already shown, which AddTriggerPiece hides so they cannot be
		// added twice.
		int count = 0;
		for (int i: conditionViewIds) 
		{
			if (findViewById(i).getVisibility() == View.VISIBLE) count++;
		}
		int visibleConditionViewIds[] = new int[count];
		for (int i: conditionViewIds) 
		{
			if (findViewById(i).getVisibility() == View.VISIBLE) 
			{
				// The array is filled from its end, e.g. with two visible rows the first goes to
				// index 1 and the second to index 0; the order does not matter for hiding.
				visibleConditionViewIds[--count] = i;
			}
		}
		Intent intent = new Intent(this, AddTriggerPiece.class);
		intent.putExtra("ids", visibleConditionViewIds);
		intent.putExtra("layout", R.layout.trigger_add_condition);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try
		{
			// The result code is used as a row view id; a code that matches no view, such as a
			// cancel, fails here and the catch leaves the screen unchanged.
			findViewById(resultCode).setVisibility(View.VISIBLE);
			updateAddButton();
			// The new row's picker opens at once; power and notification rows have none and are
			// just shown.
			switch (resultCode) 
			{
				case R.id.condition_bt:
					btSpinner.performClick();
					break;
				case R.id.condition_day:
					daySpinner.performClick();
					break;
				case R.id.condition_plug:
					plugSpinner.performClick();
					break;
				case R.id.condition_time:
					FromTime(null);
					break;
				case R.id.condition_wifi:
					wifiSpinner.performClick();
					break;
	
				default:
					break;
			}
		}
		catch (Exception e) { }
	}

	void updateAddButton()
	{
		int count = 0;
		for (int i: conditionViewIds) 
		{
			if (findViewById(i).getVisibility() == View.VISIBLE) count++;
		}
		findViewById(R.id.add).setVisibility(count >= conditionViewIds.length ? View.GONE : View.VISIBLE);
	}

	public void RemoveCondition(View v) 
	{
		((View)v.getParent()).setVisibility(View.GONE);
    	updateAddButton();
	}
	
	boolean isConditionVisible(int id)
	{
		return findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The picker starts at the hour and minute parsed from the current "HH:MM" text and uses a
	 * 24-hour clock.
	 */
	public void FromTime(View v) 
	{
		TimePickerDialog picker = new TimePickerDialog(
				this, 
				new TimePickerDialog.OnTimeSetListener(){
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
					{
						fromView.setText( String.format("%02d:%02d", hourOfDay, minute) );
					}
				}, 
				Integer.parseInt(fromView.getText().toString().split(":")[0]), 
				Integer.parseInt( fromView.getText().toString().split(":")[1]), 
				true
			);
		picker.setTitle(R.string.fromTime);
		picker.show();
	}
	
	public void ToTime(View v) 
	{
		TimePickerDialog picker = new TimePickerDialog(
				this, 
				new TimePickerDialog.OnTimeSetListener(){
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
					{
						toView.setText( String.format("%02d:%02d", hourOfDay, minute) );
					}
				}, 
				Integer.parseInt(toView.getText().toString().split(":")[0]), 
				Integer.parseInt( toView.getText().toString().split(":")[1]), 
				true
			);
		picker.setTitle(R.string.toTime);
		picker.show();
	}

	public void EqualTime(View v) 
	{
		// Equal ends are saved by onPause as a single time without a dash.
		toView.setText(fromView.getText());
	}

	@Override
	protected void onPause() 
	{
		Intent serviceIntent = new Intent(this, TriggerMonitoringService.class);
		
		// All conditions are cleared first, so a hidden row's value is dropped rather than kept.
		condition.clearConditions();
		if ( isConditionVisible(R.id.condition_day) )
		condition.day = daySpinner.getSummary(null);
		
		if ( isConditionVisible(R.id.condition_time) )
		condition.time = 
				fromView.getText().toString()+ 
				( fromView.getText().toString().equals(toView.getText().toString()) ? "" : "-"+toView.getText().toString() );
		
		if ( isConditionVisible(R.id.condition_wifi) )
		condition.wifi = (wifiToggle.isChecked() ? "+" : "-")+wifiSpinner.getSummary("Any network") ;
		
		if ( isConditionVisible(R.id.condition_bt) )
		condition.bt = (btToggle.isChecked() ? "+" : "-")+btSpinner.getSummary("Any device");
		
		if ( isConditionVisible(R.id.condition_power) )
		condition.power = ""+(powerToggle.isChecked() ? powerToggle.getTextOn() : powerToggle.getTextOff());
		
		if ( isConditionVisible(R.id.condition_plug) )
		condition.plug = (plugToggle.isChecked() ? "+" : "-")+plugSpinner.getSelectedItemsString();
		
		if ( isConditionVisible(R.id.condition_notification) )
		{
			// Notification text is stored in lower case, and the service intent gets the
			// "notification" extra.
			condition.notification = (notificationToggle.isChecked() ? "+" : "-")+notificationText.getText().toString().toLowerCase();
		  serviceIntent.putExtra("notification", true); 
		}
		// The database is updated and closed before super.onPause, and the service is started
		// last.
		database.update(condition);
		database.close();
		super.onPause();
		
		startService(serviceIntent);
	}

	public static final String dayShortNames[] = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};
	
	/**
	 * A trigger without settings continues to SettingsEdit with the same id; finishing still runs
	 * onPause, which saves the conditions.
	 */
	public void Done(View v)
	{
		if (condition.settings == null)
		{
			Intent intent = new Intent(this, SettingsEdit.class);
			intent.putExtra("id", condition.id);
			startActivity(intent);
		}
		finish();
		
	}
	
	/**
	 * The first entry is the default plug selection when none is stored.
	 */
	public static final String[] dockNames = { "Audio jack", "Desk dock", "Car dock" };

	@Override
	protected void onStop() 
	{
		// A receiver still registered because its switch-on broadcast never came is removed here;
		// errors are ignored.
		try {if (wifiReceiver != null) unregisterReceiver(wifiReceiver); } catch(Exception e){};
		try {if (bluetoothReceiver != null) unregisterReceiver(bluetoothReceiver); } catch(Exception e){};
		super.onStop();
	}
}
