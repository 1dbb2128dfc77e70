package hu.zenveza.notifications.pro.tasker;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads this package's own information from the PackageManager for the plug-in bundle.
 */
public final class PluginInfo
{
    /**
     * @param context Application context.
     * @return the versionCode of this package, or 1 if it cannot be read.
     */
    public static int getVersionCode(final Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            return 1;
        }
    }
}
