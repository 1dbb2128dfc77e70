package hu.zenveza.notifications.pro.tasker.plugin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import hu.zenveza.notifications.pro.tasker.PluginInfo;

/**
 * Creates and validates the bundle specifying the configuration for a plug-in.
 */
public final class TaskerBundle
{
    /**
     * Type: {@code String}.
     * <p>
     * The message passed to the plug-in.
     */
    public static final String EXTRA_STRING_MESSAGE = "com.yourcompany.yourapp.extra.STRING_MESSAGE";

    /**
     * Type: {@code int}.
     * <p>
     * versionCode of the plug-in.
     */
    public static final String EXTRA_INT_VERSION_CODE = "com.yourcompany.yourcondition.extra.INT_VERSION_CODE";

    /**
     * @param bundle The bundle to verify.
     * @return true if the bundle holds exactly a non-empty message and a version code.
     */
    public static boolean isValidBundle(final Bundle bundle)
    {
        if (null == bundle)
        {
            return false;
        }

        if (!bundle.containsKey(EXTRA_STRING_MESSAGE))
        {
            return false;
        }

        if (!bundle.containsKey(EXTRA_INT_VERSION_CODE))
        {
            return false;
        }

        // Reject bundles carrying any other entries
        if (2 != bundle.keySet().size())
        {
            return false;
        }

        // EXTRA_STRING_MESSAGE
        if (TextUtils.isEmpty(bundle.getString(EXTRA_STRING_MESSAGE)))
        {
            return false;
        }

        // EXTRA_INT_VERSION_CODE: reading with two different defaults differs only if the value is not an int
        {
            final int defValue = 0;
            if (bundle.getInt(EXTRA_INT_VERSION_CODE, defValue) != bundle.getInt(EXTRA_INT_VERSION_CODE, defValue + 1))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * @param context Application context.
     * @param message The message to include in the Bundle.
     * @return A plug-in bundle.
     */
    public static Bundle buildBundle(final Context context, final String message)
    {
        final Bundle result = new Bundle();
        {
            result.putInt(EXTRA_INT_VERSION_CODE, PluginInfo.getVersionCode(context));
            result.putString(EXTRA_STRING_MESSAGE, message);
        }

        return result;
    }
}
