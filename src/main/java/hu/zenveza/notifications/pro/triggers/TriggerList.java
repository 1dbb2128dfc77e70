/*
 * Shows the editable list of triggers kept in TriggerDatabase and sends each row button to the
 * matching editor activity, passing that trigger's row id. Row buttons find their trigger through
 * the TriggerViewHolder stored as the tag of their parent view. While the activity is resumed, a
 * local broadcast on updateAction refreshes the adapter, and every resume starts
 * TriggerMonitoringService so that edits take effect. The options menu toggles the disable_tasker
 * and disable_triggers preferences and exports the table as shared text, while the quiet switch
 * writes trigger_toast.
 */
package hu.zenveza.notifications.pro.triggers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import hu.zenveza.notifications.free.R;

import java.util.Calendar;

public class TriggerList extends Activity
{
    private String logTag = this.getClass().getSimpleName();
    /**
     * Static flag that onActivityResult checks before it writes a returned status into the
     * database, so results only count while it is true.
     */
    public static boolean awaitingResult = false;
    private SharedPreferences prefs;
    DynamicListView listView;
    TriggerAdapter adapter;
    TriggerDatabase database;
    BroadcastReceiver updateReceiver = null;
    /**
     * Local broadcast action that makes the open list redraw; the receiver is only registered
     * between onResume and onPause.
     */
    public static String updateAction = "hu.example.notifications.pro.triggers.update";
    Activity self = this;
    Switch quietSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and the database are set up before super.onCreate and before the layout is
        // inflated, so the list view and adapter below can use them at once.
        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        TriggerHelper.initEasyTriggers(this,prefs);
        database = new TriggerDatabase(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.trigger_list);

        listView = (DynamicListView) findViewById(R.id.list);
        // The list view gets the same database instance as the adapter, so both work on one open
        // connection that onDestroy closes.
        listView.setDB(database);

        adapter = new TriggerAdapter(this,R.layout.trigger_row,database);
        listView.setAdapter(adapter);

        // The receiver is built here but not registered; registration is paired with onResume and
        // onPause.
        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                adapter.notifyDataSetChanged();
            }
        };

        quietSwitch = (Switch)findViewById(R.id.swQuiet);
        // trigger_toast defaults to true, so the switch starts checked when the preference has
        // never been written.
        quietSwitch.setChecked(prefs.getBoolean("trigger_toast",true));
        quietSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.edit().putBoolean("trigger_toast",isChecked).apply();
            }
        });

        // If triggers are already disabled, the user is reminded each time the activity is
        // created.
        if (prefs.getBoolean("disable_triggers",false))
            Toast.makeText(this,R.string.triggers_disabled,Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        // The adapter is refreshed before the update receiver is registered, so changes made in
        // editor activities while this one was paused are picked up.
        adapter.notifyDataSetChanged();
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,new IntentFilter(updateAction));
        Intent service = new Intent(this,TriggerMonitoringService.class);
        // The monitoring service is started on every resume; it re-reads the trigger summary and
        // re-registers its receivers only when the conditions changed.
        startService(service);
    }

    @Override
    protected void onPause()
    {
        TriggerHelper.cleanConnections(this, prefs);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Empty trigger rows, such as one made by NewTrigger and left unedited, are removed before
        // the connection is closed.
        database.deleteEmpty();
        database.close();

        super.onDestroy();
    }

    public void AddSetting(View view)
    {
        // The button must sit directly inside the row view whose tag is a TriggerViewHolder, or
        // this cast fails.
        View parent = (View)view.getParent();
        TriggerViewHolder holder = (TriggerViewHolder) parent.getTag();

        Intent i = new Intent(this, SettingsEdit.class);
        i.putExtra("id", holder.rowId);
        startActivity(i);
    }

    public void AddCondition(View view)
    {
        View parent = (View)view.getParent();
        TriggerViewHolder holder = (TriggerViewHolder) parent.getTag();

        Intent i = new Intent(this, ConditionEdit.class);
        i.putExtra("id", holder.rowId);
        startActivity(i);
    }

    public void AddSummary(View view)
    {
        View parent = (View)view.getParent();
        TriggerViewHolder holder = (TriggerViewHolder) parent.getTag();
        Trigger t = database.findById(holder.rowId);

        // A non-negative summary delay is turned into the negative form -delay-1, so 5 becomes -6
        // and 0 becomes -1, and the list redraws. A negative value is decoded back with
        // -(delay+1), so -6 opens SummaryEdit with 5 and -1 opens it with 0. The delay survives a
        // round trip either way.
        if(t.summary > -1)
        {
            database.setSummary(t.id,-t.summary -1);
            adapter.notifyDataSetChanged();
        }
        else
        {
            Intent i = new Intent(this, SummaryEdit.class);
            i.putExtra("id", holder.rowId);
            i.putExtra("delay",-(t.summary +1));
            startActivity(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The request code is the trigger row id passed by SetStatus, and the result code becomes
        // that row's status.
        if(awaitingResult)
            database.setStatus(requestCode,resultCode);

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void SetStatus(View view)
    {
        View parent = (View)view.getParent();
        TriggerViewHolder holder = (TriggerViewHolder) parent.getTag();

        Intent i = new Intent(this, AddTriggerPiece.class);
        i.putExtra("layout",R.layout.trigger_set_status);
        // The row id is cast from long to int to serve as the request code, so onActivityResult
        // can tell which row the answer belongs to.
        startActivityForResult(i,(int)holder.rowId);
    }

    public void NewTrigger(View view)
    {
        Intent i = new Intent(this, ConditionEdit.class);
        // insert() creates a row first, and its id goes to the condition editor so the new trigger
        // is edited in place.
        i.putExtra("id",database.insert());
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.trigger, menu);

        // The check marks are restored from preferences because menu items do not keep their
        // checked state across inflation.
        menu.findItem(R.id.action_tasker).setChecked(prefs.getBoolean("disable_tasker", false));
        menu.findItem(R.id.action_disable).setChecked(prefs.getBoolean("disable_triggers", false));

        return true;
    }

    public void Export(MenuItem item)
    {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1. Month, day and hour are unpadded, while
        // minutes and seconds are always padded to two digits.
        String exportName = "Touchless Triggers " + String.format("%d-%d-%d %d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, exportName);
        sendIntent.putExtra(Intent.EXTRA_TITLE,exportName);
        sendIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,exportName);
        // The whole trigger table goes as the plain-text body, and the user picks the receiving
        // app from a chooser.
        sendIntent.putExtra(Intent.EXTRA_TEXT, database.dumpTable(false));
        startActivity(Intent.createChooser(sendIntent,"Share"));
    }

    public void Import(MenuItem item)
    {
        // Import only shows a dialog offering the store page; nothing is read into the database
        // here.
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_load)
                .setMessage(R.string.import_free_upgrade)
                .setNegativeButton(R.string.b_gopro, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=hu.zenveza.notifications.pro");
                        try {
                            // If no app can open the market link, the exception is caught and a
                            // toast is shown instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                        catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.toast_no_market, Toast.LENGTH_LONG).show();
                        }
                        dialog.dismiss();
                    }})
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.stat_sys_download)
                .show();
    }

    public void disableTasker(MenuItem item) {
        // Checkable menu items do not toggle themselves, so the new state is set by hand and then
        // saved.
        item.setChecked(!item.isChecked());
        prefs.edit().putBoolean("disable_tasker",item.isChecked()).apply();
        if (prefs.getBoolean("disable_tasker",false))
            Toast.makeText(this,R.string.tasker_disabled,Toast.LENGTH_LONG).show();
    }

    public void disableTriggers(MenuItem item) {
        item.setChecked(!item.isChecked());
        prefs.edit().putBoolean("disable_triggers",item.isChecked()).apply();

        // requestSkipNextUpdate is called before the service may be started below, so the
        // service's next pass sees that request.
        TriggerHelper.requestSkipNextUpdate(this);

        if (prefs.getBoolean("disable_triggers",false))
            Toast.makeText(this,R.string.triggers_disabled,Toast.LENGTH_LONG).show();
        else {
            // Re-enabling starts the service at once, so triggers are evaluated again without
            // waiting for the next event.
            Intent service = new Intent(this,TriggerMonitoringService.class);
            startService(service);
        }
    }
}
