package hu.zenveza.notifications.pro.tasker.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import hu.zenveza.notifications.free.R;
import locale.plugin.ui.TitleBuilder;

/**
 * Base Activity for the plug-in's edit screen. It titles the screen after the calling app and offers a
 * help/save/don't save menu.
 */
public abstract class PluginActivity extends Activity
{
    /**
     * Flag boolean that determines if the user has requested a "Don't Save" operation. Subclasses must call
     * {@link #shouldSkipSave()} before doing a save.
     */
    private boolean mIsDontSaveRequested = false;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            setTitleFromApp();
        }
        else
        {
            setTitle(TitleBuilder.build(getApplicationContext(), getIntent(), getString(R.string.plugin_name)));
        }

    }

    /**
     * Set the Activity's title using the name of the app requesting the plug-in configuration.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setTitleFromApp()
    {
        CharSequence callingApplicationLabel = null;

        try
        {
            callingApplicationLabel = this.getPackageManager().getApplicationLabel(this.getPackageManager().getApplicationInfo(this.getCallingPackage(), 0));
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            // Calling package unknown: keep the default title
        }

        if (null != callingApplicationLabel)
        {
            setTitle(callingApplicationLabel);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            setSubtitleFromBreadcrumb();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            setupActionBar();
        }

        return true;
    }

    /**
     * Set the ActionBar's subtitle from the calling intent and the plug-in's name.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setSubtitleFromBreadcrumb()
    {
        getActionBar().setSubtitle(TitleBuilder.build(getApplicationContext(), getIntent(), getString(R.string.plugin_name)));
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupActionBar()
    {
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Attempt to use the calling app's icon as the ActionBar Icon.
        try
        {
            getActionBar().setIcon(getPackageManager().getApplicationIcon(this.getCallingPackage()));
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            // Calling package unknown: keep the default icon
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item)
    {
        final int itemId = item.getItemId();

        if (android.R.id.home == itemId)
        {
            finish();
            return true;
        }
        else if (R.id.twofortyfouram_locale_menu_dontsave == itemId)
        {
            mIsDontSaveRequested = true;
            finish();
            return true;
        }
        else if (R.id.twofortyfouram_locale_menu_save == itemId)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * @return true if the user chose not to save. Subclasses should check this before returning a result.
     */
    protected boolean shouldSkipSave()
    {
        return mIsDontSaveRequested;
    }
}
