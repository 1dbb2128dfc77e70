/*
 * Settings screen for a notification reader. It builds the preference list in one of two ways: a
 * single pane (an easy screen, or accordion-style advanced sections), or multi-pane header
 * fragments on large screens. It keeps each preference's summary in step with its stored value.
 * Most state sits in static fields set in onCreate, so static helpers, dialogs and the nested
 * fragments can reach the current activity, the shared preferences, the engine and locale lists
 * and the options menu. Turning on the "central" switch checks notification-listener access,
 * starts NLService and posts a delayed watchdog that AppListReceiver cancels when the app-list
 * reply arrives. Device-admin and write-settings prompts follow the "devmanoff2" mode, and a
 * feedback entry can compose an email with settings, triggers and an optional log.
 */
package hu.zenveza.notifications.pro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.triggers.TriggerDatabase;
import hu.zenveza.notifications.pro.triggers.TriggerHelper;
import hu.zenveza.notifications.pro.triggers.TriggerList;
import hu.zenveza.notifications.pro.triggers.TriggerMonitoringService;
import hu.zenveza.notifications.pro.util.SerializeObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the click and change listener for its own preferences and, through the static
 * clickListener and changeListener fields, for those of the nested fragments as well.
 */
public class SettingsActivity extends PreferenceActivity
                                implements Preference.OnPreferenceChangeListener,
                                Preference.OnPreferenceClickListener
        {
    /**
     * The current activity, used as a Context by static helpers; it is null until onCreate runs,
     * so isNotificationAccessMissing and the dialog helpers must only be called after that.
     */
    private static Context appContext = null;
    /**
     * Recognizer language tags filled by LanguageReceiver; cleared again once the locale list has
     * been built from them.
     */
    private List<String> supportedLanguages;
    /**
     * Locale preference data computed by LanguageReceiver and cached statically so
     * AdvancedPreferenceFragment can apply it later; each value has the form
     * language,country,recognizerTag.
     */
    static String defaultLocale = null;
    static String currentLocale = null;
    static String localeDialogTitle = null;
    static String localeSummary = null;
    /**
     * Chooses the system preference XML: the sale variant while the clock reads below a fixed
     * epoch-millisecond cutoff, the plain one afterwards; both buildPreferences and
     * SystemPreferenceFragment use it.
     */
    private static int getSystemXmlRes() {
        return (System.currentTimeMillis() < 1529445600000l ? R.xml.pref_system_sale : R.xml.pref_system);
    }
    /**
     * Same cutoff test as getSystemXmlRes, applied to the options menu resource.
     */
    private static int getMenuRes() {
        return (System.currentTimeMillis() < 1529445600000l ? R.menu.actions_sale : R.menu.actions);
    }
    /**
     * Both point to the activity from onCreate so the static fragments route their clicks and
     * changes back to it.
     */
    static Preference.OnPreferenceClickListener clickListener = null;
    static Preference.OnPreferenceChangeListener changeListener = null;
    /**
     * Used wherever an Activity is required, such as startActivityForResult and findPreference
     * inside the static dialog helpers.
     */
    static PreferenceActivity activity = null;
    /**
     * Kept so onRequestPermissionsResult can tick the checkbox after the phone-state permission is
     * granted.
     */
    private static CheckBoxPreference phoneStatusPref = null;

    private String tag = this.getClass().getSimpleName();

    /**
     * True for large and xlarge screens: the size bits are masked out of screenLayout and compared
     * against the large bucket.
     */
    private static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) //
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    /**
     * Parallel arrays filled in onCreate: engineNames[i] is an engine package and engineLabels[i]
     * its label, a pairing getEngineLabel relies on.
     */
    private static CharSequence[] engineNames = null, engineLabels = null;
    /**
     * appEntries is the merged, sorted app list shared by the "apps" and "msg" multi-select
     * preferences; it starts empty and AppListReceiver replaces it.
     */
    private static CharSequence[] appEntries = null, localeEntries = null, localeValues = null;
    /**
     * Default TTS engine read in onCreate; the fallback wherever "engine" has not been stored.
     */
    private static String defaultEngine = null;
    private static SharedPreferences prefs = null;
    /**
     * True when the stored "mode" is "b"; chooses between the easy screen and the sectioned one.
     */
    static Boolean easyMode = true;
    /**
     * The locale ListPreference currently on screen, if any, so LanguageReceiver can update it
     * when its asynchronous work finishes.
     */
    static Preference localePref = null;
    /**
     * Non-null only during the one-second window after a tap on the feedback entry; a second tap
     * inside that window toggles logging instead of sending.
     */
    private static Handler emailHandler = null;
    /**
     * Menu from onCreateOptionsMenu, kept so the "now" action can be enabled or disabled from
     * elsewhere.
     */
    private static Menu optionsMenu = null;
    /**
     * accessCrashed selects the crash wording of the access dialog, accessDialogShown stops
     * another watchdog being armed while that dialog is up, and accessConfirmed is set once
     * AppListReceiver hears back.
     */
    static boolean accessCrashed = false;
    static boolean accessDialogShown = false;
    static boolean accessConfirmed = false;

    /**
     * Shared change listener that turns a value into a summary: list preferences show the matching
     * entry label, or no summary if the value is not in the list; other preferences show the
     * value's string. The init*Pref helpers also call it directly with the stored value to seed
     * the summary when a screen is built.
     */
    protected static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value is not one of the entry values, hence
                // the guard on the next line.
                int index = listPreference.findIndexOfValue(stringValue);
                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                // Device mode list: also updates the "sleep" entry, stores the value at once so
                // getDeviceAdminMode sees it, and prompts for the permission the new mode needs,
                // device admin for "d" and write settings for "s".
                if (preference.getKey().equals("devmanoff2")) {
                    updateSleepSummary(preference, stringValue);
                    prefs.edit().putString("devmanoff2",stringValue).apply();
                    // this is done in onResume as well
                    if (stringValue.equals("d")) {
                        showDeviceAdminDialog();
                    } else if (stringValue.equals("s")) {
                        showWriteSettingsDialog();
                    }
                }
            }  else {
                    // For all other preferences, set the summary to the value's simple string representation.
                    preference.setSummary( stringValue);
            }
            // Returning true lets the framework persist the new value.
            return true;
        }
    };

    /**
     * Whitelist of fragment classes the activity may host from a header or an intent; any other
     * class name is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return
                WhatPreferenceFragment.class.getName().equals(fragmentName) ||
                        WhenPreferenceFragment.class.getName().equals(fragmentName) ||
                        HowPreferenceFragment.class.getName().equals(fragmentName) ||
                        SystemPreferenceFragment.class.getName().equals(fragmentName) ||
                        FeedbackPreferenceFragment.class.getName().equals(fragmentName) ||
                        AdvancedPreferenceFragment.class.getName().equals(fragmentName)
                ;
    }

    /**
     * Accordion state for the single-pane advanced screen: at most one section is open, feedback
     * by default, and scrollToTop asks buildPreferences to jump to the list start after a section
     * is opened.
     */
    private boolean whenSelected = false;
    private boolean whatSelected = false;
    private boolean howSelected = false;
    private boolean langSelected = false;
    private boolean feedSelected = true;
    private boolean scrollToTop = false;

    /**
     * Starts TriggerMonitoringService after initialising the easy triggers when "central" is on,
     * and stops it otherwise; it runs on create, resume, pause and destroy so the service follows
     * the switch.
     */
    void updateTriggerService(boolean leaving, String updateSource) {
        if (prefs.getBoolean("central", false)) {
            TriggerHelper.initEasyTriggers(this,prefs);
            startService(new Intent(this, TriggerMonitoringService.class));
        } else {
            stopService(new Intent(this, TriggerMonitoringService.class));
        }
    }

    /**
     * Reads the secure setting that holds the enabled notification listeners as one string and
     * checks whether this package's name appears in it; a null setting means no listeners, so
     * access counts as missing.
     */
    static boolean isNotificationAccessMissing() {
        String pkgName = appContext.getPackageName();
        final String flat = Settings.Secure.getString(appContext.getContentResolver(), "enabled_notification_listeners");
        return ((flat == null || !flat.contains(pkgName)));
    }

    /**
     * Returns true only when listener access is present and no crash has been flagged. Otherwise
     * it shows a non-cancelable dialog worded by accessCrashed and returns false, so callers
     * abandon what they were about to do.
     */
    public boolean checkNotificationAccess() {
        if (!isNotificationAccessMissing() && !accessCrashed) {
            return true;
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle((accessCrashed ? R.string.alert_title_notification_access_crash : R.string.alert_title_notification_access))
                    .setMessage((accessCrashed ? R.string.alert_description_notification_access_crash : R.string.alert_description_notification_access))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel: gives up on central, unchecks the switch if it is on screen,
                            // and resets both flags so the next check starts fresh.
                            prefs.edit().putBoolean("central", false).apply();
                            try { ((SwitchPreference)findPreference("central")).setChecked(false); } catch (Exception e) {e.printStackTrace();}
                            accessDialogShown = false;
                            accessCrashed=false;
                            dialog.dismiss();
                            return;
                        }
                    }).setCancelable(false)
                    .setNeutralButton(R.string.action_help, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            accessDialogShown = false;
                            Intent i = new Intent(getApplicationContext(),HelpActivity.class);
                            accessCrashed=false;
                            i.putExtra("hash","na");
                            startActivity(i);
                            dialog.dismiss();
                            return;
                        }
                    })
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            accessDialogShown = false;
                            // The toast text is picked before accessCrashed is cleared on the next
                            // line, so this order matters.
                            Toast.makeText(getApplicationContext(), (accessCrashed ? R.string.toast_notification_access_crash : R.string.toast_notification_access), Toast.LENGTH_LONG).show();
                            accessCrashed = false;
                            // Flags read by NLService; settingsRequestTime is reset to zero here,
                            // while the disconnect path in onPreferenceChange sets it to the
                            // current time.
                            NLService.settingsRequestTime = 0;
                            NLService.showSettingsOnStart = true;
                            // Stores the current time under "bootFinish" before leaving for the
                            // system listener settings.
                            prefs.edit().putLong("bootFinish",System.currentTimeMillis()).apply();
                            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                            dialog.dismiss();
                            return;
                        }
                    }).setIcon(R.drawable.ic_settings);

            // show() is wrapped so a failure to attach the dialog does not propagate;
            // accessDialogShown then keeps scheduleAccessCheck from arming another watchdog until
            // one of the buttons resets it.
            try { alert.show(); } catch (Exception e) {}
            accessDialogShown = true;
            return false;
        }
    }

    /**
     * Asks DevicePolicyManager whether the Darclass component is an active device admin, and
     * returns true when it is not.
     */
    static boolean isDeviceAdminMissing(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName compName =
                new ComponentName(context, Darclass.class);
        return !devicePolicyManager.isAdminActive(compName);
    }

    /**
     * "devmanoff2" if stored; otherwise derived from the older boolean "devmanoff" (default true),
     * where true gives "d" and false gives "s". Example: a fresh install with neither key yields
     * "d".
     */
    public static String getDeviceAdminMode(SharedPreferences prefs) {
        return prefs.getString("devmanoff2", prefs.getBoolean("devmanoff",true) ? "d" : "s" );
    }

    /**
     * Prompts for the write-settings permission only when the mode is "s", the SDK level is above
     * 23 and Settings.System.canWrite is false; in every other case it returns without showing
     * anything.
     */
    static void showWriteSettingsDialog() {
        if (!getDeviceAdminMode(prefs).equals("s")) {
            return;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return;
        }
        if (!Settings.System.canWrite(activity)) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.alert_title_write_settings)
                .setMessage(R.string.alert_description_write_settings)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel turns the feature off with mode "x"; the neutral button switches
                        // to device-admin mode and chains to that dialog, which only appears if
                        // admin is still inactive.
                        applyDeviceMode(dialog, "x");
                        return;
                    }
                })
                .setNeutralButton(R.string.dont_bug_me, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            applyDeviceMode(dialog, "d");
                            showDeviceAdminDialog();
                            return;
                        }
                    }).setCancelable(false)
                .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system write-settings page for this package with request code
                        // 1 and stores "s" without waiting for the user's choice there; the
                        // permission is checked again the next time this method runs.
                        activity.startActivityForResult(
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName())),
                                1
                        );
                        applyDeviceMode(dialog, "s");
                        return;
                    }
                }).setIcon(R.drawable.ic_settings);

            try { alert.show(); } catch (Exception e) {}
        }
    }

    /**
     * Applies a mode chosen in a dialog. It toasts the title with ": disabled" for "x" and ":
     * enabled" otherwise, stores the mode, refreshes the on-screen list and the sleep entry, then
     * dismisses the dialog. The mode must be one of the list's entry values, because its index is
     * used directly.
     */
    public static void applyDeviceMode(DialogInterface dialog, String newDeviceMode) {
        Toast.makeText(appContext, appContext.getString(R.string.pref_title_devoff) + (newDeviceMode.equals("x") ? ": disabled" : ": enabled"), Toast.LENGTH_LONG).show();
        prefs.edit().putString("devmanoff2", newDeviceMode).apply();
        ListPreference pref = (ListPreference) activity.findPreference("devmanoff2");
        if (pref != null) {
            pref.setValue(newDeviceMode);
            pref.setSummary(pref.getEntries()[pref.findIndexOfValue(newDeviceMode)]);
            updateSleepSummary(pref, newDeviceMode);
        }
        dialog.dismiss();
    }

    /**
     * Prompts for device-admin activation when the mode is "d" and the Darclass admin is inactive;
     * in every other case it just stores "devadmin" as true. The dialog is built on appContext,
     * which is the activity set in onCreate.
     */
    static void showDeviceAdminDialog() {
        if (getDeviceAdminMode(prefs).equals("d") && isDeviceAdminMissing(appContext)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
            alert.setTitle(R.string.alert_title_device_admin)
                    .setMessage(R.string.alert_description_device_admin)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            applyDeviceMode(dialog, "x");
                            return;
                        }
                    })
                    .setNeutralButton(R.string.dont_bug_me, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Switches to write-settings mode and chains to that prompt, mirroring
                            // the neutral button of showWriteSettingsDialog.
                            applyDeviceMode(dialog, "s");
                            showWriteSettingsDialog();
                            return;
                        }
                    }).setCancelable(false)
                    .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Re-checks the admin state at click time, then asks the system to add
                            // the component with request code 0.
                            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            ComponentName compName =
                                    new ComponentName(appContext, Darclass.class);
                            boolean active = devicePolicyManager.isAdminActive(compName);
                            if (!active) {
                                Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
                                try {
                                    activity.startActivityForResult(i,0);
                                } catch(Exception e) {
                                    // If the add-admin screen cannot be started, it falls back to
                                    // the settings app's device admin list by explicit class name,
                                    // with a hint toast; a failure there is only logged.
                                    i = new Intent();
                                    Toast.makeText(activity, R.string.toast_check_mark, Toast.LENGTH_LONG).show();
                                    i.setClassName("com.android.settings", "com.android.settings.Settings$DeviceAdminSettingsActivity");
                                    try { activity.startActivity(i); } catch (Exception ee) {ee.printStackTrace();}
                                }
                            }

                            // Mode "d" is stored whether or not the user completes activation.
                            applyDeviceMode(dialog, "d");
                            return;
                        }
                    }).setIcon(R.drawable.ic_settings);

            try { alert.show(); } catch (Exception e) {}
        } else {
            // Nothing to prompt for: either the mode is not "d" or the admin is already active.
            prefs.edit().putBoolean("devadmin", true).apply();
        }
    }

    /**
     * Counts successful getPackageInfo lookups for the free and the pro package names. With both
     * installed and no earlier transfer it marks "transferred", broadcasts a transfer request to
     * the free package, finishes this activity and returns true. onCreate keeps the result in
     * transferDone, which suppresses the intro, the central auto-enable and the access prompts for
     * this run.
     */
    boolean transferOldPrefs()
    {
        PackageManager pm = getPackageManager();
        int installed = 0;
        try {
            pm.getPackageInfo("hu.zenveza.notifications.free", PackageManager.GET_ACTIVITIES);
            installed++;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            pm.getPackageInfo("hu.zenveza.notifications.pro", PackageManager.GET_ACTIVITIES);
            installed++;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // installed reaches 2 only when both lookups succeeded; one package alone gives 1 and
        // returns false, as does a transfer made before.
        if (installed > 1 && !prefs.getBoolean("transferred", false)) {
            prefs.edit().putBoolean("transferred", true).apply();
            Intent pref_transfer_intent = new Intent();
            pref_transfer_intent.setPackage("hu.zenveza.notifications.free");
            pref_transfer_intent.setAction("hu.zenveza.notifications.TransferPreferences");
            sendBroadcast(pref_transfer_intent);
            finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set from transferOldPrefs in onCreate; true means this instance is finishing for the
     * preference hand-over.
     */
    boolean transferDone = false;

    /**
     * Builds the single-pane list once onCreate has loaded the engines and flags, syncs the
     * trigger service, and, unless a transfer is under way, starts NLService and arms the access
     * watchdog when central is on and access works.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        buildPreferences();
        updateTriggerService(false, "PostCreate");
        if (!transferDone && prefs.getBoolean("central", false) && checkNotificationAccess()) {
            try { startService(new Intent(this, NLService.class)); } catch (Exception e) { e.printStackTrace(); }
            scheduleAccessCheck(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The statics must be set first, since prefs, the dialogs and isNotificationAccessMissing
        // below all read them.
        activity = this;
        appContext = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // transferOldPrefs may already have called finish(); the rest of onCreate still runs.
        transferDone = transferOldPrefs();

        // appEntries is static and survives activity recreation, so it is only set to an empty
        // array the first time.
        if (appEntries == null) {
            ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
            appEntries = entries.toArray(new CharSequence[entries.size()]);
        }

        // Receives the reply to the "apps" command; registered here and unregistered in onDestroy.
        readingReceiver = new AppListReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("hu.zenveza.notifications.READING_ACTIVITY");
        registerReceiver(readingReceiver, filter, getPackageName() + ".permission.COMMAND", null);

        clickListener = this;
        changeListener = this;

        Intent intent = getIntent();
        String type = intent.getType();
        String data = intent.getDataString();
        // A "crashed" extra makes the next access check use the crash wording.
        accessCrashed = intent.getBooleanExtra("crashed",false);
        easyMode = prefs.getString("mode", "b").equals("b");
        NotifyUtils.migrateDetails(prefs);

        // Access already granted turns the central switch on automatically.
        if (!transferDone && !isNotificationAccessMissing()) {
            prefs.edit().putBoolean("central", true).apply();
        }
        // A short-lived TextToSpeech instance used only to list the installed engines and read the
        // default one; it is shut down right away and the two lists are kept as parallel arrays.
        TextToSpeech tts = new TextToSpeech(this, null);
        List<TextToSpeech.EngineInfo> engines = tts.getEngines();
        defaultEngine = tts.getDefaultEngine();
        ArrayList<CharSequence> engineList = new ArrayList();
        ArrayList<CharSequence> engineLabelList = new ArrayList();
        for (TextToSpeech.EngineInfo engine : engines)
        {
            engineList.add(engine.name);
            engineLabelList.add(engine.label);
        }
        tts.shutdown();
        engineNames = engineList.toArray(new CharSequence[engineList.size()]);
        engineLabels = engineLabelList.toArray(new CharSequence[engineLabelList.size()]);
        // Starts the asynchronous locale scan; LanguageReceiver fills localeEntries and
        // localeValues later.
        requestLanguageDetails();

        // Shows the intro slider and finishes while the stored "intro" counter is below the value
        // of R.integer.intro.
        if (!transferDone && prefs.getInt("intro", 0) < getResources().getInteger(R.integer.intro)) {
            startActivity(new Intent(this, IntroSlider.class));
            finish();
        }

        // Warns when tasker or triggers are disabled; the newline appears only when both flags are
        // on. Example: both on shows the two messages on separate lines, only triggers shows just
        // its message. The triggers warning appears even during a transfer.
        if ((!transferDone && prefs.getBoolean("disable_tasker", false)) || prefs.getBoolean("disable_triggers", false)) {
            Toast.makeText(this,
                    (prefs.getBoolean("disable_tasker", false) ? getResources().getString(R.string.tasker_disabled) : "") +
                            ((prefs.getBoolean("disable_tasker", false) && prefs.getBoolean("disable_triggers", false)) ? "\n"
                                    : "") +
                            (prefs.getBoolean("disable_triggers", false) ? getResources().getString(R.string.triggers_disabled) : "")
                    , Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Kept statically for updateMenuState and the fragments.
        optionsMenu = menu;

        // Menu variant chosen by the same time cutoff as the system XML.
        inflater.inflate(getMenuRes(), menu);
        updateMenuState();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Opens the store page through a market URI; without an app to handle it the start
            // throws and a toast is shown instead.
            case R.id.action_buy:
                Uri uri = Uri.parse("market://details?id=hu.zenveza.notifications.pro");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toast_no_market, Toast.LENGTH_LONG).show();
                }
                return true;
            // Test reading: refused, with the access dialog shown, unless checkNotificationAccess
            // passes.
            case R.id.action_now:
                if (!checkNotificationAccess()) {
                    return true;
                } else {
                    uri = Uri.parse("test");
                    // While the trigger service is running or monitoring, an "incoming_call"
                    // command is first broadcast on the NLS action.
                    if (TriggerMonitoringService.isRunning || TriggerMonitoringService.isSpeaking) {
                        Intent nls_intent = new Intent("hu.zenveza.notifications.NLS");
                        nls_intent.putExtra("command", "incoming_call");
                        try { sendBroadcast(nls_intent); } catch (Exception e) {};
                    }
                    // FullscreenActivity receives the data "test" with type text/plain.
                    Intent intent = new Intent(this, FullscreenActivity.class);
                    intent.setDataAndType(uri, "text/plain");
                    startActivity(intent);
                    return true;
                }
            case R.id.action_intro:
                startActivity(new Intent(this, IntroSlider.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Leaving the screen: syncs the trigger service and cancels the pending 300 ms app request
        // and the 5 s watchdog so neither fires after pause, then pushes the settings out.
        updateTriggerService(true, "Pause");
        //region Stop event handler
        if (delayHandler != null) {
            try { delayHandler.removeCallbacksAndMessages(null); } catch (Exception e) { e.printStackTrace(); }
            delayHandler = null;
        }

        //endregion

        ensureAppNameListed();

        // Tells listeners on the NLS action to reload preferences; with central off they are also
        // told "kill-yourself", otherwise NLService is started again.
        Intent nls_intent = new Intent("hu.zenveza.notifications.NLS");
        nls_intent.putExtra("command", "refresh-prefs");
        try { sendBroadcast(nls_intent); } catch (Exception e) {}

        if (!prefs.getBoolean("central", false)) {
            nls_intent = new Intent("hu.zenveza.notifications.NLS");
            nls_intent.putExtra("command", "kill-yourself");
            try { sendBroadcast(nls_intent); } catch (Exception e) {};
        } else
        {
            try {
                startService(new Intent(this, NLService.class));
            } catch (Exception e) {
            }
        }
        // Marks the app data as changed so the backup service schedules a backup of the new
        // settings.
        new BackupManager(this).dataChanged();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // With central off the activity is finished explicitly before the default back handling.
        if (!prefs.getBoolean("central", false)) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Same cleanup as onPause plus receiver unregistration; unregisterReceiver throws if the
        // receiver is not registered, so that call is wrapped.
        updateTriggerService(true, "Destroy");
        //region Stop event handler
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }

        //endregion
        try {
            if (readingReceiver != null) unregisterReceiver(readingReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-syncs everything that may have changed while the user was away, for example in the
        // system settings.
        updateTriggerService(false, "Resume");
        //region alert for showDeviceAdminDialog()/WRITE_SETTINGS
        prefs.edit().putBoolean("daon",!isDeviceAdminMissing(this)).apply();

        // With central on, both permission prompts are tried again; each returns quietly unless
        // its own mode and permission check call for it.
        if (!transferDone && prefs.getBoolean("central", false)) {
            showDeviceAdminDialog();
            showWriteSettingsDialog();
        }
        //endregion
        if (!isNotificationAccessMissing()) {
            // Access is granted: requests the app list without arming the watchdog (killIt false),
            // turns the central switch on and tells the service to reload preferences.
            scheduleAccessCheck(false);

            prefs.edit().putBoolean("central", true).apply();
            try { ((SwitchPreference)findPreference("central")).setChecked(true); } catch (Exception e) {e.printStackTrace();}
            //region Refresh
            ensureAppNameListed();
            Intent nls_intent = new Intent("hu.zenveza.notifications.NLS");
            nls_intent.putExtra("command", "refresh-prefs");
            try { sendBroadcast(nls_intent); } catch (Exception e) {}
            //endregion
        } else
        {
            // Access is missing: central is forced off, both in prefs and on the switch.
            prefs.edit().putBoolean("central", false).apply();
            try { ((SwitchPreference)findPreference("central")).setChecked(false); } catch (Exception e) {e.printStackTrace();}
        }

        // The devadmin entry exists only on some screens; when it is absent the call throws and
        // the catch ignores it.
        try {
            if (isDeviceAdminMissing(this)) {
                findPreference("devadmin").setSummary(R.string.pref_device_admin_off_hint);
                findPreference("devadmin").setTitle(R.string.pref_title_device_admin_off);
            } else {
                findPreference("devadmin").setSummary(easyMode ? R.string.pref_title_device_admin_easy_hint : R.string.pref_title_device_admin_hint);
                findPreference("devadmin").setTitle(R.string.pref_title_device_admin);
                findPreference("devadmin").setEnabled(!isDeviceAdminMissing(this));
            }
        } catch (Exception e) {}

        updateVoiceCommandPref(findPreference("voice_command"));
    }

    /**
     * Makes sure the app's own name is in the "apps" set and not in the "msg" set, writing each
     * set back only when it changed.
     */
    private void ensureAppNameListed() {
        // Keep this app in the "apps" set and out of the "msg" set.
        if (prefs != null) {

            Set<String> apps = new HashSet<>(prefs.getStringSet("apps", new HashSet<String>()));
            Set<String> messagingApps = new HashSet<>(prefs.getStringSet("msg", new HashSet<String>()));
            if (!apps.contains(getString(R.string.app_name))) {
                apps.add(getString(R.string.app_name));
                prefs.edit().putStringSet("apps", apps).apply();
            }
            if (messagingApps.contains(getString(R.string.app_name))) {
                messagingApps.remove(getString(R.string.app_name));
                prefs.edit().putStringSet("msg", messagingApps).apply();
            }
        }
    }

    /**
     * Picks the alternate title and summary when the companion package named in the lookup is
     * installed; getPackageInfo throws for an absent package, which selects the default texts.
     */
    private static void updateVoiceCommandPref(Preference pref) {
        if (pref == null || appContext == null) return;
        PackageManager pm = appContext.getPackageManager();
        try {
            pm.getPackageInfo("com.example.summary", PackageManager.GET_ACTIVITIES);
            pref.setSummary(R.string.pref_commands_title2);
            pref.setTitle(R.string.pref_commands2);
        } catch (Exception e) {
            pref.setSummary(R.string.pref_commands_title);
            pref.setTitle(R.string.pref_commands);
        }
    }

    /**
     * Starts NLService, then broadcasts the "apps" command on the NLS action after 300 ms. With
     * killIt true and no access dialog open, it also arms accessCheckTask for 5 s; an
     * AppListReceiver reply before then cancels it, otherwise the crash dialog appears. Every call
     * posts on the one delayHandler, made when there is none, so pause and destroy cancel them all.
     */
    void scheduleAccessCheck(Boolean killIt) {
        if (delayHandler == null) delayHandler = new Handler();
        startService(new Intent(this, NLService.class));

        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent getApps = new Intent("hu.zenveza.notifications.NLS");
                getApps.putExtra("command", "apps");
                sendBroadcast(getApps);
            }
        }, 300);

        if (!accessDialogShown) {
            if (delayHandler != null && killIt) {
                delayHandler.postDelayed(accessCheckTask, 5000);
            }
        }
    }

    /**
     * Maps an engine package to its label using the index the engine list gives that name. If the
     * list is not on screen, or the name is unknown (index -1 throws), the name itself is
     * returned.
     */
    String getEngineLabel(String engineName) {
        try {
            if (findPreference("engine")!= null) {
                return engineLabels[((ListPreference) findPreference("engine")).findIndexOfValue(engineName)].toString();
            }
        } catch (Exception e) {
        }
        return engineName;
    }

    /**
     * Activity-level change listener for "engine" and "central"; returning false rejects the
     * change, so the switch keeps its old state.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("engine")) {
            // Re-runs the locale scan, since the locale list is built for the selected engine.
            requestLanguageDetails();
            preference.setSummary(getEngineLabel(newValue.toString()));
        } else if (preference.getKey().equals("central")) {
            // Turning central on: shows the permission prompts. Without listener access the change
            // is vetoed, and the access dialog is already up; with access, the watchdog is armed.
            if ((boolean) newValue) {
                showDeviceAdminDialog();
                showWriteSettingsDialog();
                if (!checkNotificationAccess()) {
                    return false;
                } else {
                    scheduleAccessCheck(true);
                }
            } else {

                //region Disconnect
                if (!isNotificationAccessMissing()) {
                    // Turning off while access is still granted: access can only be revoked in
                    // system settings, so the dialog either restores the switch (cancel) or sends
                    // the user there.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.pref_central_title)
                            .setMessage(R.string.central_off)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    prefs.edit().putBoolean("central", true).apply();
                                    try { ((SwitchPreference)findPreference("central")).setChecked(true); } catch (Exception e) {e.printStackTrace();}
                                    dialog.dismiss();
                                    return;
                                }
                            }).setCancelable(false)
                            .setPositiveButton(R.string.notification_access, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    Toast.makeText(getApplicationContext(), R.string.toast_notification_access_off, Toast.LENGTH_LONG).show();
                                    Toast.makeText(getApplicationContext(), R.string.toast_notification_access_off, Toast.LENGTH_LONG).show();
                                    NLService.showSettingsOnStart = true;
                                    NLService.settingsRequestTime = System.currentTimeMillis();
                                    prefs.edit().putLong("bootFinish", System.currentTimeMillis()).apply();
                                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                                    dialog.dismiss();
                                    return;
                                }
                            }).setIcon(R.drawable.ic_settings);

                    try {
                        alert.show();
                    } catch (Exception e) {
                    }
                    //endregion
                } else {
                    // Without access the switch simply goes off, and the same toast is shown
                    // twice.
                    Toast.makeText(this, R.string.turn_off_dev_admin_too, Toast.LENGTH_LONG).show();
                    Toast.makeText(this, R.string.turn_off_dev_admin_too, Toast.LENGTH_LONG).show();
                }

            }
        }

        return true;
    }

    /**
     * Sends an ordered broadcast asking speech recognizers for their languages; the new
     * LanguageReceiver runs last as the result receiver and sees the extras every recognizer
     * added.
     */
    void requestLanguageDetails() {
        sendOrderedBroadcast(new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), null, new LanguageReceiver(), null, Activity.RESULT_OK, null, null);
    }

    /**
     * Final receiver of the language query. It records the recognizer's supported tags, then
     * starts a TextToSpeech on the selected engine and, once that initialises, builds the locale
     * list from the locales the engine supports.
     */
    public class LanguageReceiver extends BroadcastReceiver {
        TextToSpeech tts;
        List<String> supportedLanguages; // this scan's own, so an overlapping scan's clear() leaves it

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle results = getResultExtras(true);

            // No recognizer answered with languages: the list is empty, so no entry gets the
            // recognize mark.
            if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                supportedLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            } else {
                supportedLanguages = new ArrayList<String>();
            }

            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Only a successful init builds the list and updates the statics; the engine is
                    // shut down either way.
                    if (status == TextToSpeech.SUCCESS) {
                        Locale[] locales = Locale.getAvailableLocales();
                        ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
                        ArrayList<CharSequence> values = new ArrayList<CharSequence>();
                        for (Locale loc : locales) {
                            // -100 marks an exception and -1 a skipped locale; neither matches the
                            // availability codes tested below.
                            int res = -100;
                            try {
                                String iso = loc.getCountry();
                                String label = loc.getDisplayCountry();
                                // Skips countries starting with X, the codes DG, EA and IC (the
                                // trailing comma keeps the match exact), and locales with no
                                // country code or name.
                                if (iso.startsWith("X") ||
                                        "DG,EA,IC,".contains(iso+",") ||
                                        "".equals(iso) ||
                                        "".equals(label)
                                        ) {
                                    res=-1;
                                } else {
                                    res = tts.isLanguageAvailable(loc);
                                }
                            } catch (Exception e) {
                                res = -100;
                            }
                            // Kept when the engine supports both language and country, or only the
                            // language for locales whose string form contains "#", which Java uses
                            // for script or extension variants.
                            if ((res == TextToSpeech.LANG_COUNTRY_AVAILABLE) ||
                                    ((res == TextToSpeech.LANG_AVAILABLE) && (loc.toString().contains("#")))) {
                                // The label is the language and country names padded with 18
                                // spaces, cut to 20 characters, trimmed and closed with ")"; the
                                // padding makes the string at least 20 long, so substring never
                                // fails. Example: "English (United States" becomes "English
                                // (United Stat)". " + recognize" is added when the recognizer
                                // lists lang-country.
                                entries.add(
                                        (loc.getDisplayLanguage() + " (" + loc.getDisplayCountry() + "                  ").substring(0, 20).trim() + ")" +
                                                (supportedLanguages.contains(loc.getLanguage() + "-" + loc.getCountry()) ? " + recognize" : "")
                                );
                                // The value is language,country,recognizerTag, where the tag is
                                // lang-country when the recognizer supports it and "en" otherwise.
                                values.add(loc.getLanguage() + "," +
                                        loc.getCountry() + "," +
                                        (supportedLanguages.contains(loc.getLanguage() + "-" + loc.getCountry()) ? loc.getLanguage() + "-" + loc.getCountry() : "en")
                                );
                            }
                        }
                        supportedLanguages.clear();

                        localeValues = values.toArray(new CharSequence[values.size()]);
                        localeEntries = entries.toArray(new CharSequence[entries.size()]);
                        // Default stored value when "locale" is unset.
                        defaultLocale = "es,US,es-US";
                        currentLocale = prefs.getString("locale", defaultLocale);
                        try {
                            // The summary is the label at the stored value's position. A value
                            // missing from the list makes indexOf return -1 and get throw; a
                            // warning naming the value's third field and the engine label is shown
                            // instead.
                            localeSummary = (String) entries.get(values.indexOf(prefs.getString("locale", defaultLocale)));
                        } catch (Exception e) {
                            localeSummary = "WARNING: Selected locale ("+prefs.getString("locale", defaultLocale).split(",")[2] + ") is not available for "+getEngineLabel(prefs.getString("engine", defaultEngine));
                        }
                        localeDialogTitle = getEngineLabel(prefs.getString("engine", defaultEngine));
                        // Applies the result directly when the locale preference is on screen;
                        // otherwise AdvancedPreferenceFragment picks up the cached statics later.
                        if (localePref != null) {
                            ListPreference currentPref = (ListPreference) localePref;
                            currentPref.setEntryValues(localeValues);
                            currentPref.setEntries(localeEntries);
                            currentPref.setDefaultValue(defaultLocale);
                            currentPref.setValue(currentLocale);
                            currentPref.setSummary(localeSummary);
                            currentPref.setDialogTitle(localeDialogTitle);
                        }
                    }

                    try {
                        tts.shutdown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, prefs.getString("engine", defaultEngine));
        }
    }



    /**
     * Handles clicks for triggers, the test reading, the feedback email, and the mode and section
     * headers; returns false for any other key so default handling continues.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        if (preference.getKey().equals("triggers")) {
            startActivity(new Intent(this, TriggerList.class));
            return true;
        } else
        if (preference.getKey().equals("now")) {
            // Same flow as the "now" menu action: access check, optional incoming_call broadcast,
            // then FullscreenActivity.
            if (!checkNotificationAccess()) {
                return true;
            } else {

            if (TriggerMonitoringService.isRunning || TriggerMonitoringService.isSpeaking) {
                Intent nls_intent = new Intent("hu.zenveza.notifications.NLS");
                nls_intent.putExtra("command", "incoming_call");
                try { sendBroadcast(nls_intent); } catch (Exception e) {};
            }
                Uri uri = Uri.parse("test");
                Intent intent = new Intent(this, FullscreenActivity.class);
                intent.setDataAndType(uri, "text/plain");
                startActivity(intent);
                return true;
            }
        } else    //region Send email
        if (preference.getKey().equals("email")) {
            // The first tap arms a one-second timer that composes the email; a second tap within
            // that second reaches the else branch, cancels the timer and toggles logging. Example:
            // one tap sends after 1000 ms; two quick taps send nothing and flip "log" from false
            // to true.
            if (emailHandler == null) {
                emailHandler = new Handler();
                emailHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing emailHandler first lets a later tap start a fresh cycle.
                        if (emailHandler != null) {
                            emailHandler = null;
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("plain/text");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name)+" v4.03 issue");

                            // The body is every preference as key=value, then the device build
                            // fields, then the trigger table dump.
                            String bugText = "Settings" + "\n";
                            // add all preferences

                            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
                                bugText+= entry.getKey() + "=" +entry.getValue().toString()+"\n";

                            bugText+="\nDevice info: M[" + Build.MANUFACTURER + "] D[" +
                                    Build.DEVICE + "] M[" + Build.MODEL + "] P[" + Build.PRODUCT + "] B[" +
                                    Build.BRAND + "] H[" + Build.HARDWARE + "] A[" + Build.VERSION.SDK_INT + "]" + "\n";

                            TriggerDatabase trigDatabase = new TriggerDatabase(appContext);

                            bugText += "\nTriggers:" + "\n" + trigDatabase.dumpTable(true) + "\n";

                            trigDatabase.close();

                            // With logging on, log.txt is appended line by line until the body
                            // reaches 10000 characters; the length is checked before each line, so
                            // the last line can push it over.
                            if (prefs.getBoolean("log", false)) {

                                try {
                                    FileInputStream fis = openFileInput ("log.txt");
                                    InputStreamReader isr = new InputStreamReader(fis);

                                    try {
                                        BufferedReader bufferedReader = new BufferedReader(isr);
                                        bugText += "\n===============\nNotification log: (please check and remove any personal info)\n" ;
                                        String line = bufferedReader.readLine();
                                        while (line != null && bugText.length()<10000) {
                                            bugText += line+"\n";
                                            line = bufferedReader.readLine();
                                        }

                                        bugText += "\n===============\nWARNING: Please check and remove any personal info. I handle all log data confidentially.\n" ;
                                        isr.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }

                            emailIntent.putExtra(Intent.EXTRA_TEXT, bugText);
                            Toast.makeText(getApplicationContext(), "Please select your email application and add your bug description below the settings.", Toast.LENGTH_LONG).show();
                            // The log file is deleted and logging turned off only if the send
                            // activity starts; if it fails, both are kept.
                            try {
                                startActivity(emailIntent);
                                File file = new File(getFilesDir(), "log.txt");
                                if (file!=null && file.exists()) file.delete();
                                findPreference("email").setSummary(getResources().getString(R.string.pref_hint_bugs) +
                                        getResources().getString(R.string.pref_log_bugs_off));

                                prefs.edit().putBoolean("log", false).apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 1000);
            } else {
                emailHandler.removeCallbacksAndMessages(null);
                emailHandler = null;
                prefs.edit().putBoolean("log", !prefs.getBoolean("log", false)).apply();
                Toast.makeText(getApplicationContext(), getResources().getString(prefs.getBoolean("log", false) ? R.string.pref_log_bugs_on : R.string.pref_log_bugs_off), Toast.LENGTH_LONG).show();
                findPreference("email").setSummary(getResources().getString(R.string.pref_hint_bugs) +
                        getResources().getString(!prefs.getBoolean("log", false) ? R.string.pref_log_bugs_off : R.string.pref_log_bugs_on));
            }

            return true;
        } else
        //endregion
        //region easy mode toggle
        if ("mode when what how lang feed".contains(preference.getKey())) {
            // Any key that is a substring of the space-separated list reaches this block. The mode
            // toggle flips easyMode and stores "b" or "a", which onCreate reads back.
            if (preference.getKey().equals("mode")) {
                easyMode = ! easyMode;
                prefs.edit().putString("mode", easyMode ?  "b" : "a" ).apply();
            } else {
                // Section headers behave like an accordion: a tap toggles its section and, when
                // opening one, closes the others and requests a scroll to the top.
                if (preference.getKey().equals("when")) {
                    whenSelected = !whenSelected;
                    scrollToTop = whenSelected;
                    if (whenSelected) {
                        whatSelected = howSelected = langSelected = feedSelected = false;
                    }
                }
                if (preference.getKey().equals("what")) {
                    whatSelected = !whatSelected;
                    scrollToTop = whatSelected;
                    if (whatSelected) {
                        whenSelected = howSelected = langSelected = feedSelected = false;
                    }
                }
                if (preference.getKey().equals("how")) {
                    howSelected = !howSelected;
                    scrollToTop = howSelected;
                    if (howSelected) {
                        whatSelected = whenSelected = langSelected = feedSelected = false;
                    }
                }
                if (preference.getKey().equals("lang")) {
                    langSelected = !langSelected;
                    scrollToTop = langSelected;
                    if (langSelected) {
                        whatSelected = howSelected = whenSelected = feedSelected = false;
                    }
                }
                if (preference.getKey().equals("feed")) {
                    feedSelected = !feedSelected;
                    scrollToTop = feedSelected;
                    if (feedSelected) {
                        whatSelected = howSelected = langSelected = whenSelected = false;
                    }
                } else {
                    // This else belongs to the "feed" check only: when another section has just
                    // closed and none is open, feedback reopens. Example: with "when" open,
                    // tapping "when" clears it and feedSelected becomes true.
                    if (!whenSelected && !whatSelected && !howSelected && !langSelected && !feedSelected) feedSelected = true;
                }
            }
            // The whole screen is rebuilt because the set of shown sections has changed.
            getPreferenceScreen().removeAll();
            buildPreferences();
            return true;
        }
        //endregion
        return false;
    }

    //region readingReceiver vars
    private AppListReceiver readingReceiver = null;
    /**
     * Handler for the delayed app request and the access watchdog; nulled when these are cancelled
     * or after the watchdog runs.
     */
    Handler delayHandler = null;
    /**
     * Handles READING_ACTIVITY broadcasts. Any arrival counts as a reply: it cancels the watchdog
     * and rebuilds the shared app list for the two multi-select lists.
     */
    class AppListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            accessConfirmed = true;

            //region Stop event handler
            if (delayHandler != null) {
                try { delayHandler.removeCallbacks(accessCheckTask); delayHandler = null; } catch (Exception e) { }
            }
            //endregion
            //region Read exception list
            ArrayList<String> exceptions = new ArrayList<String>();
            // The stored list is a serialized ArrayList; an empty file, as written by the clear
            // button, leaves the list empty.
            String exceptionsString = SerializeObject.readFromFile(getApplicationContext(), "exceptions.dat");
            if (exceptionsString != null && !exceptionsString.equalsIgnoreCase("")) {
                Object exceptionsObj = SerializeObject.deserialize(exceptionsString);
                if (exceptionsObj instanceof ArrayList<?>) {
                    exceptions = (ArrayList<String>) exceptionsObj;
                }
            }
            //endregion

            //region add any missing items
            Set<String> appsSelection = prefs.getStringSet("apps", new HashSet<String>());
            Set<String> msgSelection = prefs.getStringSet("msg", new HashSet<String>());

            // Adds both current selections so checked apps always appear, without duplicates, and
            // the result is then sorted. Example: stored [B, A], apps {C} and msg {A} give [A, B,
            // C].
            for (String item : appsSelection)
                if (!exceptions.contains(item)) exceptions.add(item);
            for (String item : msgSelection)
                if (!exceptions.contains(item)) exceptions.add(item);
            //endregion

            Collections.sort(exceptions);

            appEntries = exceptions.toArray(new CharSequence[exceptions.size()]);

            if (findPreference("apps") != null) {
                MultiSelectListPreference apps = (MultiSelectListPreference) findPreference("apps");
                apps.setEntries(appEntries);
                apps.setEntryValues(appEntries);
                // The stored selection is applied again after the entries change.
                apps.setValues(appsSelection);
                addClearButton(apps);
            }
            if (findPreference("msg") != null) {
                MultiSelectListPreference apps = (MultiSelectListPreference) findPreference("msg");
                apps.setEntries(appEntries);
                apps.setEntryValues(appEntries);
                apps.setValues(msgSelection);
                addClearButton(apps);
            }
            updateMenuState();
        }
    }

    /**
     * Watchdog that runs 5 s after scheduleAccessCheck(true): if no dialog is open and no reply
     * has arrived, it marks a crash and shows the access dialog in its crash wording.
     */
    Runnable accessCheckTask = new Runnable() {
        @Override
        public void run() {
            delayHandler = null;
            if (!accessDialogShown && !accessConfirmed) {
                accessCrashed = true;
                checkNotificationAccess();
            }
        }
    };
    //endregion

    void addHeader(Boolean selected,String key, int layout, int xmlResource, int summaryRes, int titleRes) {
        // Adds a clickable section header with its own layout. Closed, its title is the section
        // title; open, it is the summary text followed by a long run of spaces and a period, and
        // the section XML is inflated below it.
        Preference header = new Preference(this);
        header.setKey(key);
        header.setLayoutResource(layout);
        header.setTitle(selected ?
                getString(summaryRes)+"                                                                                                                                                                                                                                                              ." :
             getString(titleRes)
        );
        header.setOnPreferenceClickListener(this);
        getPreferenceScreen().addPreference(header);
        if (selected) {
            addPreferencesFromResource(xmlResource);
            // Disable "full" for non-English locales when "all2nd" is on
            String locale = prefs.getString("locale","es,US,es-US");
            // The locale test is a substring match on the whole stored value. Example: "de,DE,en"
            // contains "en" and keeps "full" enabled, while "de,DE,de-DE" disables it.
            if (findPreference("full") != null && prefs.getBoolean("all2nd", false) &&
                    locale != null && !locale.contains("en")) {
                findPreference("full").setEnabled(false);
            }
        }
    }

    /**
     * Single pane before Honeycomb, or on any screen smaller than the large bucket.
     */
    private static boolean usesSinglePane(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isTablet(context);
    }

    /**
     * Fills the single-pane screen: the central switch, then either the easy XML or the system XML
     * with the five section headers, then the dynamic lists, summaries and listeners. The init
     * helpers dereference the preference, so each is only called for the section that is actually
     * inflated.
     */
    private void buildPreferences() {
        // In multi-pane mode the fragments build their own screens.
        if (!usesSinglePane(this)) return;

        addPreferencesFromResource(R.xml.pref_central);
        if (easyMode) {
            addPreferencesFromResource(R.xml.pref_easy);
        } else {

            addPreferencesFromResource(getSystemXmlRes());

            addHeader(whenSelected, "when", R.layout.header_when, R.xml.pref_when, R.string.pref_summary_when, R.string.pref_header_when);
            addHeader(whatSelected, "what", R.layout.header_what,R.xml.pref_what, R.string.pref_summary_what, R.string.pref_header_what);
            addHeader(howSelected, "how", R.layout.header_how,R.xml.pref_how, R.string.pref_summary_how, R.string.pref_header_how);
            addHeader(langSelected,"lang", R.layout.header_lang,R.xml.pref_advanced, R.string.pref_summary_lang, R.string.pref_header_advanced);
            addHeader(feedSelected,"feed", R.layout.header_feed,R.xml.feed_back, R.string.pref_summary_feedback, R.string.pref_header_feedback);

            // Scrolls after 100 ms so the rebuilt list exists when setSelection runs.
            if (scrollToTop) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getListView().setSelection(0);
                        scrollToTop = false;
                    }
                }, 100);
            }
        }

        //region Voice Engine
        if (findPreference("engine")!= null) {
            // The engine list uses the parallel arrays from onCreate: package names as values,
            // labels as entries.
            ListPreference pref = (ListPreference) findPreference("engine");
            pref.setDefaultValue(defaultEngine);
            pref.setEntryValues(engineNames);
            pref.setEntries(engineLabels);
            pref.setValue(prefs.getString("engine", defaultEngine));
            pref.setSummary(getEngineLabel(prefs.getString("engine", defaultEngine)));
        }
        //endregion

        //region Initialize apps/messaging apps lists (WHAT)
        if (findPreference("apps")!= null) {
            // Both app lists share appEntries, which may still be empty until AppListReceiver
            // runs.
            MultiSelectListPreference apps = (MultiSelectListPreference) findPreference("apps");
            apps.setEntries(appEntries);
            apps.setEntryValues(appEntries);
            addClearButton(apps);
        }
        if (findPreference("msg")!= null) {
            MultiSelectListPreference apps = (MultiSelectListPreference) findPreference("msg");
            apps.setEntries(appEntries);
            apps.setEntryValues(appEntries);
            addClearButton(apps);
        }
        //endregion

        setupPhoneStatusPref(getPreferenceScreen());
        // Only preferences from the inflated XML are initialised.
        if (easyMode) {
            initSetPref(findPreference("connections"));
            initStringPref(findPreference("car"));
            initStringPref(findPreference("user_name"));
            initStringPref(findPreference("show"));
        } else {
            if (whenSelected) {
                initNumberPref(findPreference("single_delay"));
                initStringPref(findPreference("car"));
                updateVoiceCommandPref(findPreference("voice_command"));
            }
            if (whatSelected) {
                initStringPref(findPreference("stamp"));
                initSetPref(findPreference("mDetail"));
                initStringPref(findPreference("temperature"));
                initStringPref(findPreference("user_name"));
            }
            if (howSelected) {
                initSetPref(findPreference("3sec"));
                initStringPref(findPreference("duck"));
                initStringPref(findPreference("order"));
                initStringPref(findPreference("stream"));
                initStringPref(findPreference("sleep"));
                initStringPref(findPreference("devmanoff2"));
                initNumberPref(findPreference("shake_sensitivity"));
                initStringPref(findPreference("show"));
                initNumberPref(findPreference("extra_pause"));
            }
            if (langSelected) {
                initNumberPref(findPreference("rate"));
                initNumberPref(findPreference("widget_bg"));
                initStringPref(findPreference("letters"));
                // engine and locale exist only in the lang section.
                findPreference("engine").setOnPreferenceChangeListener(this);

                // Starts a new locale scan; localePref is set on the next line so the receiver can
                // fill it when the scan finishes.
                requestLanguageDetails();
                initStringPref(localePref = findPreference("locale"));
                initStringPref(findPreference("reply"));
                initStringPref(findPreference("voice"));
            }
        }

        if (findPreference("email")!= null) {
            findPreference("email").setOnPreferenceClickListener(this);
            findPreference("email").setSummary(getResources().getString(R.string.pref_hint_bugs) +
                    getResources().getString(
                            prefs.getBoolean("log", false) ? R.string.pref_log_bugs_on : R.string.pref_log_bugs_easy_off)
            );
        }
        if (findPreference("now")!= null) {
            findPreference("now").setOnPreferenceClickListener(this);
        }
        if (findPreference("triggers")!= null) {
            findPreference("triggers").setOnPreferenceClickListener(this);
        }
        if (findPreference("mode")!= null) {
            findPreference("mode").setOnPreferenceClickListener(this);
        }
        if (findPreference("central")!= null) {
            findPreference("central").setOnPreferenceChangeListener(this);
        }

        // Greys out access-dependent items now that they exist.
        updateMenuState();

        //region Update devadmin summary
        try {
            // Title and hint reflect whether the admin is active; a missing devadmin entry throws
            // and is ignored.
            if (isDeviceAdminMissing(this)) {
                findPreference("devadmin").setSummary(R.string.pref_device_admin_off_hint);
                findPreference("devadmin").setTitle(R.string.pref_title_device_admin_off);
            } else {
                findPreference("devadmin").setSummary(easyMode ? R.string.pref_title_device_admin_easy_hint : R.string.pref_title_device_admin_hint);
                findPreference("devadmin").setTitle(R.string.pref_title_device_admin);
            }
        } catch (Exception e) {}
        //endregion
    }

    /**
     * Shows the phone-state checkbox only while the permission is not granted. When the check
     * returns PERMISSION_GRANTED the entry is removed. Otherwise it is unchecked, and any change
     * is vetoed (returns false) after requesting the permission with code 71001, so only
     * onRequestPermissionsResult can tick it.
     */
    private static void setupPhoneStatusPref(PreferenceScreen prefScreen) {
        phoneStatusPref = (CheckBoxPreference) prefScreen.findPreference("phone_status");

        if (phoneStatusPref != null) {
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED ) {
                prefScreen.removePreference(phoneStatusPref);
            } else {
                phoneStatusPref.setChecked(false);
                phoneStatusPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        prefs.edit().putBoolean("phone_status", false).apply();
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"},71001);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Enables the access-dependent preferences and the "now" menu action only when listener access
     * exists.
     */
    void updateMenuState() {
        Boolean enabled = !isNotificationAccessMissing();
        try {
            if (findPreference("car")!= null) findPreference("car").setEnabled(enabled);
            if (findPreference("connections")!= null) findPreference("connections").setEnabled(enabled);
            if (findPreference("apps")!= null) findPreference("apps").setEnabled(enabled);
            if (findPreference("msg")!= null) findPreference("msg").setEnabled(enabled);
            if (findPreference("now")!= null) findPreference("now").setEnabled(enabled);
            if (optionsMenu!= null) optionsMenu.findItem(R.id.action_now).setEnabled(enabled);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * On a large screen this reduces to running Honeycomb or later.
     */
    @Override
    public boolean onIsMultiPane() {
        return isTablet(this) && !usesSinglePane(this);
    }

    /**
     * Headers are loaded only in multi-pane mode; a single pane builds its list in
     * buildPreferences.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
       if (!usesSinglePane(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Multi-pane "when" section with the central switch; clicks and changes go to the activity
     * listeners stored in onCreate, so the activity must have been created first.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class WhenPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_central);
            addPreferencesFromResource(R.xml.pref_when);
            initNumberPref(findPreference("single_delay"));
            initStringPref(findPreference("car"));
            findPreference("now").setOnPreferenceClickListener(clickListener);
            findPreference("triggers").setOnPreferenceClickListener(clickListener);

            //region Enable/disable menu items
            try {
                Boolean enabled = !isNotificationAccessMissing();
                if (findPreference("now")!= null) findPreference("now").setEnabled(enabled);
                if (findPreference("car")!= null) findPreference("car").setEnabled(enabled);
                if (findPreference("connections")!= null) findPreference("connections").setEnabled(enabled);
                if (optionsMenu!= null) optionsMenu.findItem(R.id.action_now).setEnabled(enabled);
            } catch (Exception e) { e.printStackTrace(); }
            //endregion

            updateVoiceCommandPref(findPreference("voice_command"));

            if (findPreference("central")!= null) {
                findPreference("central").setOnPreferenceChangeListener(changeListener);
            }
        }
    }

    /**
     * Multi-pane "what" section: the same "full" rule as addHeader, the blacklist list from
     * appEntries (empty if not yet loaded), and the summaries.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class WhatPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_what);
            // Disable "full" for non-English locales when "all2nd" is on
            if (findPreference("full") != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String locale = prefs.getString("locale","es,US,es-US");
                if (prefs.getBoolean("all2nd", false) && locale != null && !locale.contains("en")) {
                    findPreference("full").setEnabled(false);
                }
            }

            if (appEntries == null) {
                ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
                appEntries = entries.toArray(new CharSequence[entries.size()]);
            }
            if (findPreference("apps")!= null) {
                MultiSelectListPreference apps = (MultiSelectListPreference) findPreference("apps");
                apps.setEntries(appEntries);
                apps.setEntryValues(appEntries);
                addClearButton(apps);
            }

            initStringPref(findPreference("user_name"));

            initStringPref(findPreference("stamp"));
            initSetPref(findPreference("mDetail"));
            initStringPref(findPreference("temperature"));

            //region Enable/disable menu items
            try {
                Boolean enabled = !isNotificationAccessMissing();
                if (findPreference("apps")!= null) findPreference("apps").setEnabled(enabled);
                if (optionsMenu!= null) optionsMenu.findItem(R.id.action_now).setEnabled(enabled);
            } catch (Exception e) { e.printStackTrace(); }
            //endregion
        }
    }

    /**
     * Multi-pane "how" section, including the phone-state checkbox and the device mode list;
     * initStringPref on "devmanoff2" runs summaryUpdater, which may raise the device prompts.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class HowPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_how);

            setupPhoneStatusPref(getPreferenceScreen());
            initStringPref(findPreference("order"));
            initStringPref(findPreference("sleep"));
            initStringPref(findPreference("devmanoff2"));
            initStringPref(findPreference("stream"));

            initNumberPref(findPreference("shake_sensitivity"));

            initStringPref(findPreference("duck"));
            initStringPref(findPreference("show"));
            initSetPref(findPreference("3sec"));
            initNumberPref(findPreference("extra_pause"));
        }
    }

    /**
     * Multi-pane advanced section: the messaging app list, the engine list from the parallel
     * arrays, and the locale list from the statics LanguageReceiver last stored. localePref points
     * here so a later scan can update it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AdvancedPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_advanced);
            if (findPreference("msg")!= null) {
                MultiSelectListPreference apps = (MultiSelectListPreference) findPreference("msg");
                apps.setEntries(appEntries);
                apps.setEntryValues(appEntries);
                addClearButton(apps);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            ListPreference pref = (ListPreference) findPreference("engine");
            pref.setDefaultValue(defaultEngine);
            pref.setEntryValues(engineNames);
            pref.setEntries(engineLabels);
            pref.setValue(prefs.getString("engine", defaultEngine));
            try {
                // An unknown engine gives index -1, the array access throws, and the raw name is
                // shown instead.
                pref.setSummary(engineLabels[pref.findIndexOfValue(prefs.getString("engine", defaultEngine))]);
            } catch(Exception e) {
                pref.setSummary(prefs.getString("engine", defaultEngine));
            }
            findPreference("engine").setOnPreferenceChangeListener(changeListener);

            initStringPref(findPreference("letters"));
            initStringPref(localePref = findPreference("locale"));
            initStringPref(findPreference("reply"));
            initStringPref(findPreference("voice"));

            initNumberPref(findPreference("rate"));
            initNumberPref(findPreference("widget_bg"));

            ListPreference currentPref = (ListPreference)localePref;
            currentPref.setEntryValues(localeValues);
            currentPref.setEntries(localeEntries);
            currentPref.setDefaultValue(defaultLocale);
            currentPref.setValue(currentLocale);
            currentPref.setSummary(localeSummary);
            currentPref.setDialogTitle(localeDialogTitle);

            //region Enable/disable menu items
            try {
                Boolean enabled = !isNotificationAccessMissing();
                if (findPreference("msg")!= null) {
                    findPreference("msg").setEnabled(enabled);
                }
                if (optionsMenu!= null) {
                    optionsMenu.findItem(R.id.action_now).setEnabled(enabled);
                }
            } catch (Exception e) { e.printStackTrace(); }
            //endregion
        }
    }

    /**
     * Multi-pane system section; the mode toggle is removed here, since the header layout has no
     * easy screen.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SystemPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(getSystemXmlRes());
            try {
                getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("mode"));
            } catch (Exception e) {}
        }
    }

    /**
     * Multi-pane feedback section: the email entry routed to the activity's click handler, the log
     * state in its summary, and the devadmin texts.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class FeedbackPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.feed_back);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            findPreference("email").setOnPreferenceClickListener(clickListener);
            findPreference("email").setSummary(getResources().getString(R.string.pref_hint_bugs) +
                    getResources().getString(
                            prefs.getBoolean("log", false) ? R.string.pref_log_bugs_on : R.string.pref_log_bugs_easy_off)
            );
            try {
                if (isDeviceAdminMissing(appContext)) {
                    findPreference("devadmin").setSummary(R.string.pref_device_admin_off_hint);
                    findPreference("devadmin").setTitle(R.string.pref_title_device_admin_off);
                } else {
                    findPreference("devadmin").setSummary(easyMode ? R.string.pref_title_device_admin_easy_hint : R.string.pref_title_device_admin_hint);
                    findPreference("devadmin").setTitle(R.string.pref_title_device_admin);
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Enables the "sleep" list unless the device mode is "x"; while disabled its summary asks to
     * enable the device mode, otherwise it shows the current entry label.
     */
    public static void updateSleepSummary(Preference preference, String stringValue) {
        ListPreference sleepPref = (ListPreference) preference.getPreferenceManager().findPreference("sleep");
        if (sleepPref!= null) {
            sleepPref.setEnabled(!stringValue.equals("x"));
            sleepPref.setSummary(stringValue.equals("x") ? "Please enable " + appContext.getString(R.string.pref_title_devoff) : sleepPref.getEntries()[sleepPref.findIndexOfValue(sleepPref.getValue())].toString());
        }
    }

    /**
     * Attaches summaryUpdater and seeds the summary with the stored string, or "" when unset; the
     * preference must not be null.
     */
    private static void initStringPref(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
            summaryUpdater.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));

    }

    /**
     * Like initStringPref, but for int-valued keys: the stored int or a per-key default, plus a
     * unit suffix. Example: "rate" unset gives "150%", "single_delay" unset gives "0sec".
     */
    private static void initNumberPref(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        String suffix = "";
        int defaultValue = 0;
        if (preference.getKey().equals("delay")) {
            suffix = "sec";
            defaultValue = 30;
        }
        if (preference.getKey().equals("single_delay")) {
            suffix = "sec";
            defaultValue = 0;
        }
        if (preference.getKey().equals("extra_pause")) {
            suffix = "sec";
            defaultValue = 1;
        }
        if (preference.getKey().equals("rate")) {
            suffix = "%";
            defaultValue = 150;
        }
        if (preference.getKey().equals("widget_bg")) {
            suffix = "%";
            defaultValue = 75;
        }
        if (preference.getKey().equals("shake_sensitivity")) {
            suffix = "%";
            defaultValue = 50;
        }
        summaryUpdater.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getInt(preference.getKey(), defaultValue)+suffix);

    }

    /**
     * For set-valued keys the summary is the set's toString, such as "[a, b]". For "connections"
     * it first refreshes the easy trigger summaries using "delay" (default 30) and broadcasts
     * UPDATE_NOTIFICATION_QUIET.
     */
    private static void initSetPref(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        if (preference.getKey().equals("connections")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            TriggerDatabase trigDatabase = new TriggerDatabase(appContext);
            trigDatabase.setEasySummaries(prefs.getInt("delay",30));
            trigDatabase.close();
            appContext.sendBroadcast(new Intent("hu.zenveza.notifications.UPDATE_NOTIFICATION_QUIET"));
        }
        summaryUpdater.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getStringSet(preference.getKey(), new HashSet<String>()).toString());

    }

    /**
     * Adds a clear icon to the list dialog's button bar each time the list is clicked; returns
     * false so normal click handling continues.
     */
    private static void addClearButton(final MultiSelectListPreference pref) {

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Relies on the dialog already existing; if getDialog returns null the exception
                // is caught and only logged.
                final Dialog dialog = pref.getDialog();

                try {
                    // The parent of the positive button is the button row that the icon is
                    // appended to.
                    LinearLayout linearLayout = (LinearLayout) dialog.findViewById(android.R.id.button1).getParent();
                    final ImageView imgView = new ImageView(appContext);
                    imgView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                    // Padding is half the R.dimen.padding dimension on each side.
                    final int padding = appContext.getResources().getDimensionPixelSize(R.dimen.padding) / 2;
                    imgView.setBackgroundResource(android.R.drawable.menuitem_background);
                    imgView.setPadding(padding, 0, padding, 0);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    layoutParams.gravity = Gravity.CENTER;
                    imgView.setLayoutParams(layoutParams);
                    linearLayout.addView(imgView);
                    imgView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Clearing is refused while "blacklist_new" is on.
                            if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("blacklist_new", false)) {
                                Toast.makeText(appContext, "Cannot clear list if WHAT→\"Blacklist new apps\" is enabled.", Toast.LENGTH_LONG).show();
                            } else {
                                // After confirmation the stored exception list is emptied and the
                                // list dialog closed; READING_ACTIVITY is then sent to this
                                // package so AppListReceiver rebuilds the entries from the current
                                // selections only.
                                new AlertDialog.Builder(appContext).setMessage("Clear unused items from list?\n\nNotes:\n1) Blacklist and Messaging apps share items.\n2) Only removing items which are unchecked in both.\n3) Apps with active notifications will reappear soon.\n4) CAUTION: \"Blacklist new apps\" will treat removed apps as new!").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Clear the stored exception list
                                        SerializeObject.writeToFile(appContext, "", "exceptions.dat");
                                        dialog.dismiss();
                                        // Ask for the app list to be rebuilt
                                        appContext.sendBroadcast(new Intent("hu.zenveza.notifications.READING_ACTIVITY").setPackage(appContext.getPackageName()));
                                    }

                                }).setNegativeButton(android.R.string.cancel, null).show();
                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * Ticks the phone-state checkbox when request 71001 comes back granted; other request codes
     * are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 71001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                            try {
                                if (phoneStatusPref != null) phoneStatusPref.setChecked(true);
                            } catch (Exception e) {e.printStackTrace();}
                }
                return;
            }
        }
    }
}
