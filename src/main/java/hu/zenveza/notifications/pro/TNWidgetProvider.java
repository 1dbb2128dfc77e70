/*
 * Redraws the home-screen widget from the car and show preferences. Each instance gets a
 * background whose transparency comes from widget_bg, one icon for the car mode and one for the
 * show mode, and two tap targets that open PopUpCar and PopUpShow. Every update rebuilds the whole
 * RemoteViews, so the icons follow the current preference values.
 */
package hu.zenveza.notifications.pro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.util.PopUpCar;
import hu.zenveza.notifications.pro.util.PopUpShow;

public class TNWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String car = settings.getString("car", "h");
		String show = settings.getString("show", "siw");

        // Updates every instance registered for this provider, not only the ids passed in.
        for (int widgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, TNWidgetProvider.class))) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget4_layout);

            int backgroundAlpha = settings.getInt("widget_bg", 75);
            // Converts a 0 to 100 transparency percentage into an alpha byte: the default 75 gives
            // 255 - 19125/100 = 255 - 191 = 64, 0 gives 255 (opaque) and 100 gives 0.
            backgroundAlpha = 255-((backgroundAlpha * 255) / 100);
            // Alpha in the top byte with zero RGB makes a black background; 64 becomes 0x40000000.
            remoteViews.setInt(R.id.background, "setBackgroundColor", (backgroundAlpha << 24));

            if ("n".equals(car)) {
                remoteViews.setImageViewResource(R.id.car, R.drawable.ic_unmute);
            }
            if ("h".equals(car)) {
                remoteViews.setImageViewResource(R.id.car, R.drawable.ic_headphones);
            }
            if ("s".equals(car)) {
                remoteViews.setImageViewResource(R.id.car, R.drawable.ic_screenoff);
            }
            if ("a".equals(car)) {
                remoteViews.setImageViewResource(R.id.car, R.drawable.ic_delay);
            }
            if ("af".equals(car)) {
                remoteViews.setImageViewResource(R.id.car, R.drawable.ic_show);
            }
            
    		if ("0".equals(show)) {
	            remoteViews.setImageViewResource(R.id.show, R.drawable.ic_test);
    		}
			// These checks run in order and a later match wins, so the default siw ends with the
			// 3sec icon, si with the show icon and 0 with the test icon.
			if (show.contains("i") || show.contains("s")) {
	            remoteViews.setImageViewResource(R.id.show, R.drawable.ic_show);
        	}
			if (show.contains("w")) {
	            remoteViews.setImageViewResource(R.id.show, R.drawable.ic_3sec);
        	}
                
            Intent serviceIntent  = new Intent(context, TNWidgetProvider.class);
            serviceIntent .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            serviceIntent .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, PopUpCar.class);
            // Taps open the popup activities directly rather than sending a broadcast.
            remoteViews.setOnClickPendingIntent(R.id.sCar, PendingIntent.getActivity(context,  0, new Intent(context, PopUpCar.class), 0));
            
            remoteViews.setOnClickPendingIntent(R.id.sShow, PendingIntent.getActivity(context,  0, new Intent(context, PopUpShow.class), 0));
            
            appWidgetManager.updateAppWidget(widgetId, remoteViews); 
        }
    }
}
