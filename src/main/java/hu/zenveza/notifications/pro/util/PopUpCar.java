/*
 * Activity that lays out the choices from popup_car and sets full opacity on the child whose tag
 * equals the stored "car" preference (default "h"). A click stores the clicked view's tag,
 * broadcasts UPDATE_NOTIFICATION and closes the activity. Every child needs a non-null tag, or the
 * comparison throws.
 */
package hu.zenveza.notifications.pro.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import hu.zenveza.notifications.free.R;

public class PopUpCar extends Activity {

	SharedPreferences prefs;
	
	protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_car);
        ViewGroup mainView = (ViewGroup) findViewById(R.id.view);
        for(int i=0; i < mainView.getChildCount();i++) {
            if (mainView.getChildAt(i).getTag().equals(prefs.getString("car", "h"))) {
                mainView.getChildAt(i).setAlpha(1.0f);
            }
        }
    }
	
	/**
	 * Wired from the layout; apply updates the in-memory preference immediately, so receivers of
	 * the broadcast read the new value.
	 */
	public void ActionClick(View view) {
		String carString = (String) view.getTag();
		prefs.edit().putString("car", carString).apply();
		sendBroadcast(new Intent("hu.zenveza.notifications.UPDATE_NOTIFICATION"));
		PopUpCar.this.finish();
   }
}
