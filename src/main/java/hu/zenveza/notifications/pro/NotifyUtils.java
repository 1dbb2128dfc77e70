/*
 * Static helpers used by the settings code. parseDetails turns a letter code into the set of
 * detail names stored under mDetail, and migrateDetails converts the older single-string detail
 * preference into that set once. Two formatters render a timestamp as a date string or an elapsed
 * time as loose, randomly worded English.
 */
package hu.zenveza.notifications.pro;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;

public class NotifyUtils {

	/**
	 * Each known letter adds one name regardless of order or repeats; for example PT2 gives app,
	 * title and message, and an empty string gives an empty set.
	 */
	public static HashSet<String> parseDetails(final String mDetail) {
		HashSet<String> mDetailSet = new HashSet<String>();

		if (mDetail.contains("P")) {
			mDetailSet.add("app");
		}
		if (mDetail.contains("T")) {
			mDetailSet.add("title");
		}
		if (mDetail.contains("2")) {
			mDetailSet.add("message");
		}
		if (mDetail.contains("S")) {
			mDetailSet.add("ticker");
		}
		if (mDetail.contains("E")) {
			mDetailSet.add("short");
		}
		if (mDetail.contains("F")) {
			mDetailSet.add("expanded");
		}
		if (mDetail.contains("A")) {
			mDetailSet.add("all");
		}

		return mDetailSet;
	}

	/**
	 * Runs only while the old key exists and the new one does not, so calls after the first do
	 * nothing; the old string is removed in the same edit.
	 */
	public synchronized static void migrateDetails(final SharedPreferences prefs) {
		if (prefs.contains("detail") && !prefs.contains("mDetail")) {
			final String oldDetails = prefs.getString("detail", "PT2SE");

			HashSet<String> mDetailSet = parseDetails(oldDetails);
			prefs.edit().putStringSet("mDetail", mDetailSet).remove("detail").apply();
		}
	}

	public static String formatDate(final long timestamp, final String formatString) {
		SimpleDateFormat df = new SimpleDateFormat(formatString);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return df.format(calendar.getTime());
	}

	/**
	 * value is elapsed milliseconds, truncated to whole minutes; for example 100 minutes rounds to
	 * 90, so hours is 1.5 and the result reads like about 1 and a half hours ago, while 70 minutes
	 * rounds to 60 and gives 1 hour ago.
	 */
	public static String formatRelativeTime(final long value) {
		long minutes = value/1000/60;

		String about = "";
		// The second draw happens only when the first fails, so the hedge is about 40% of the
		// time, around 30% and roughly 30%.
		if (Math.random() < 0.4) {
			about = "about ";
		} else if (Math.random() < 0.5) {
			about = "around ";
		} else {
			about = "roughly ";
		}

		if (minutes < 1) {
			return Math.random() < 0.4 ? "just now" : Math.random() < 0.3 ? "a moment ago" : "recently";
		} else if (minutes < 30) {
			return minutes + " minute" + (minutes < 2 ? "" : "s") + " ago";
		} else if (minutes < 55) {
			return about + (Math.round(minutes/5d)*5) + " minutes ago";
		} else {
			minutes = Math.round(minutes/30d)*30; //round to nearest 1/2 hour
			if (minutes < 180) {
				double hours = (Math.round(minutes/30d)*30)/60d;
				long wholeHours = (long) Math.floor(hours);
				return about + wholeHours + (hours - wholeHours > 0.1 ? " and a half" : "") + " hour" + (minutes < 75 ? "" : "s") + " ago";
			} else if (minutes < 2880) {
				long rounded = Math.round(minutes/60d);
				return about + rounded + " hours ago";
			} else {
				return "over " + Math.round(Math.floor(minutes/60d/24d)) + " days ago";
			}
		}
	}
}
