package hu.zenveza.notifications.pro.tasker.plugin;

import android.content.Intent;
import android.os.Bundle;

/**
 * Makes a malformed or hostile extras bundle harmless before it is read: the bundle is unparcelled
 * inside a try/catch and cleared if that fails (for example on a private Serializable class).
 */
public final class TaskerChecks
{
    public static void check(final Intent intent)
    {
        if (null == intent)
        {
            return;
        }

        try
        {
            // forces the extras to be unparcelled
            intent.hasExtra(null);
        }
        catch (final Exception e)
        {
            intent.replaceExtras((Bundle) null);
        }
    }

    public static void check(final Bundle bundle)
    {
        if (null == bundle)
        {
            return;
        }

        try
        {
            // forces the bundle to be unparcelled
            bundle.containsKey(null);
        }
        catch (final Exception e)
        {
            bundle.clear();
        }
    }
}
