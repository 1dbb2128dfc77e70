package locale.plugin.ui;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the plug-in's title from the host's breadcrumb and the plug-in's name.
 */
public final class TitleBuilder
{
    /**
     * @param context Application context.
     * @param intent The Intent that started the plug-in's edit screen.
     * @param name The plug-in's name.
     * @return the breadcrumb joined to name with " > ", or name alone when there is no breadcrumb.
     */
    public static String build(final Context context, final Intent intent, final String name)
    {
        final String breadcrumb = intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        if (null == breadcrumb || breadcrumb.length() == 0)
        {
            return name;
        }
        return breadcrumb + " > " + name;
    }
}
