/*
 * Presents an eight-page intro built from views that already exist in the layout, with a page
 * indicator bound to the pager. The 'intro' preference picks the start page: a stored 1 opens page
 * index 2, and every launch then overwrites the value with an integer resource. If the layout
 * cannot be inflated, the help screen opens instead and this activity closes.
 */
package hu.zenveza.notifications.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import hu.zenveza.notifications.free.R;
import hu.zenveza.notifications.pro.util.ViewPagerIndicator;

public class IntroSlider extends Activity {

	IntroPagerAdapter adapter;
	ViewPager pager;
	ImageView moreHelpIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_intro_slider);
		} catch (Exception e) { 
			Log.e("notifier",Log.getStackTraceString(e)); 
			buttonHelp(null); 
			finish(); 
			return; 
		}
		adapter = new IntroPagerAdapter();
		pager = (ViewPager) findViewById(R.id.pager);
		moreHelpIcon = (ImageView) findViewById(R.id.more_help);
		moreHelpIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
		// With 8 pages, a limit of 8 - 2 = 6 on each side keeps most pages attached at once.
		pager.setOffscreenPageLimit(adapter.getCount()-2);
		pager.setAdapter(adapter);
		ViewPagerIndicator indicator = (ViewPagerIndicator) findViewById(R.id.page_indicator);
		indicator.setViewPager(pager);
		indicator.rebuildIndicators();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getInt("intro", 0)==1)
			pager.setCurrentItem(2);
		prefs.edit().putInt("intro", this.getResources().getInteger(R.integer.intro)).apply();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void buttonHelp(View view) {
		startActivity(new Intent(this, HelpActivity.class));
	}

	/**
	 * instantiateItem hands back an existing child of the layout instead of creating one, and
	 * isViewFromObject compares identity.
	 */
	public class IntroPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 8;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			switch (position) {
			// Position 7, and any position outside 0 to 6, maps to the plus1 view.
			default:
				return findViewById(R.id.plus1);
			case 0:
				return findViewById(R.id.page1);
			case 1:
				return findViewById(R.id.page2);
			case 2:
				return findViewById(R.id.page3);
			case 3:
				return findViewById(R.id.page4);
			case 4:
				return findViewById(R.id.page5);
			case 5:
				return findViewById(R.id.page6);
			case 6:
				return findViewById(R.id.page7);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Page 0 is destroyed only when the pager moves beyond the offscreen limit, which with
			// 6 means reaching index 7. That opens settings and closes the intro.
			if (position == 0) {
				Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(settings);
				finish();
			}
		}
	}
}
