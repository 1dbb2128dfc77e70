/*
 * Full-screen variant of the readout activity. It keeps the notification card visible over the
 * lock screen and turns swipes and button taps into skip, dismiss, reply or exclude actions. Reply
 * dictation comes back through onActivityResult, which builds dictatedMessage, reads it aloud and
 * then waits for a spoken confirmation before broadcasting it with the launch action. Commands go
 * out as broadcasts on one fixed action, carrying a command string and the current repeatCount as
 * id. The inherited flags waitingReply, pendingRead and replyRequested decide which gesture or
 * result path runs, so any change must keep them in step.
 */
package hu.zenveza.notifications.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import hu.zenveza.notifications.free.R;

public class FullscreenActivity extends ReadoutActivity {
	/**
	 * Text built up across dictation rounds. While it is empty, startReply begins a fresh
	 * dictation instead of asking for confirmation.
	 */
	private String dictatedMessage = "";
	/**
	 * Holds the sender as it was when the controls were last shown.
	 */
	private String pendingPackage;
	/**
	 * Pointer position from the most recent down event; the swipe checks on release measure
	 * distance from here.
	 */
	private float touchStartX = 0, touchStartY = 0;

	@Override
	protected Boolean isDisplayAllowed() {
		// Fixed at true, so every display-dependent branch in this class runs.
		return true;
	}

	@Override
	public void onAttachedToWindow() {
		// Lets the window appear above the lock screen once it is attached.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	/**
	 * Rebuilds the layout after a rotation while keeping what the card showed. It reads text,
	 * size, icons and colours from the old views, inflates the single or flipper layout again,
	 * rebinds and writes the values back, then restores animations, display metrics and the top
	 * panel's visibility.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isDisplayAllowed()) {
			// Nothing is bound yet, so there is no state to carry over.
			if (topPanel == null) return;
			int visible = topPanel.getVisibility();
			// Chooses which page's views the values below are read from: page 1 only when it is
			// showing in the two-page layout, otherwise page 2.
			if (pageIndex == 1 && !singleLayout) {
				bindViews(1);
			} else {
				bindViews(2);
			}
			if (mainText == null) return;
			// Captured before setContentView, because that call replaces every view these
			// references point to.
			float textSize = mainText.getTextSize();
			CharSequence mainTextValue = mainText.getText();
			CharSequence helpTextValue = helpText.getText();
			Drawable iconDrawable = iconImage.getDrawable();
			Drawable leftDrawable = leftIcon.getDrawable();
			Drawable rightDrawable = rightIcon.getDrawable();
			CharSequence leftTextValue = leftText.getText();
			CharSequence rightTextValue = rightText.getText();
			CharSequence centerTextValue = centerText.getText();
			int leftColor = leftText.getCurrentTextColor();
			int rightColor = rightText.getCurrentTextColor();
			int centerColor = centerText.getCurrentTextColor();
			// Only a definite orientation inflates a new layout; for any other value the current
			// views are reused.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
					|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

				setContentView(singleLayout ? R.layout.activity_single
						: R.layout.activity_fullscreen);
			}
			// References are fetched again because the layout may have been replaced above.
			flipper = (ViewFlipper) findViewById(R.id.view_flipper);
			prefs = PreferenceManager.getDefaultSharedPreferences(FullscreenActivity.this);
			if (singleLayout) {
				// In the single layout, values are restored only when page 2 was active. showNext
				// runs before any in or out animation is set on the new flipper, so the page
				// changes without motion.
				if (pageIndex == 2) {
					bindViews(2);
					resizeCard();
					mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					mainText.setText(mainTextValue);
					helpText.setText(helpTextValue);
					iconImage.setImageDrawable(iconDrawable);
					leftIcon.setImageDrawable(leftDrawable);
					rightIcon.setImageDrawable(rightDrawable);
					leftText.setText(leftTextValue);
					rightText.setText(rightTextValue);
					centerText.setText(centerTextValue);
					leftText.setTextColor(leftColor);
					rightText.setTextColor(rightColor);
					centerText.setTextColor(centerColor);
					flipper.clearAnimation();
					flipper.showNext();
				}
			}
			else {
				// In the two-page layout, values go to page 1. Then page 2 is bound and pageIndex
				// is set back to 1, with resizeCard run for each binding.
				bindViews(1);
				helpIcon.setVisibility(View.INVISIBLE);
				mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				mainText.setText(mainTextValue);
				helpText.setText(helpTextValue);
				iconImage.setImageDrawable(iconDrawable);
				leftIcon.setImageDrawable(leftDrawable);
				rightIcon.setImageDrawable(rightDrawable);
				leftText.setText(leftTextValue);
				rightText.setText(rightTextValue);
				centerText.setText(centerTextValue);
				leftText.setTextColor(leftColor);
				rightText.setTextColor(rightColor);
				centerText.setTextColor(centerColor);
				resizeCard();
				bindViews(2);
				pageIndex = 1;
				resizeCard();
			}
			// Animations are attached only after the restore above, so that page switch stays
			// unanimated. When the preference is off, none are set.
			if (prefs.getBoolean("animation", true)
					&& singleLayout) {
				flipper.setInAnimation(this,
						R.anim.single_in);
				flipper.setOutAnimation(this,
						R.anim.single_out);
			} else if (prefs.getBoolean("animation", true)
					&& !singleMode) {
				flipper.setInAnimation(this,
						R.anim.in_from_right);
				flipper.setOutAnimation(this,
						R.anim.out_to_left);
			}
			// Re-read because width and height swap with orientation, and the swipe thresholds in
			// onTouchEvent depend on them.
			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(
					displayMetrics);
			topPanel.setVisibility(visible);
			// With waitingReply already true, showControls skips its slide-in, so this only
			// records the sender and re-arms the timeout.
			if (waitingReply)
				showControls();
		}
	}

	/**
	 * Classifies a gesture on release by comparing the pointer against the last down position,
	 * using limits scaled to the screen. Example on a 1080x1920 portrait screen: a left swipe
	 * needs more than 1080/7 = 154 px of horizontal travel with less than 1920/4 = 480 px of
	 * vertical drift.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isDisplayAllowed()) return false;

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		// A second finger going down restarts the measurement from the first pointer's current
		// position, since getX and getY read pointer index 0.
		case MotionEvent.ACTION_POINTER_DOWN:
			touchStartX = event.getX();
			touchStartY = event.getY();
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			// While the exclude dialog is pending, two-finger lifts are ignored.
			if (pendingRead)
				return false;
			// Two-finger swipe offers to exclude the sending app
			if (displayMetrics != null			
			&& ((prefs.getBoolean("skip", true) && 
			((touchStartX - event.getX() > displayMetrics.widthPixels / 7
			&& displayMetrics.heightPixels > displayMetrics.widthPixels
			&& Math.abs(touchStartY - event.getY()) < displayMetrics.heightPixels / 4)
			|| (event.getY() - touchStartY > displayMetrics.heightPixels / 4
			&& displayMetrics.heightPixels < displayMetrics.widthPixels
			&& Math.abs(touchStartX - event.getX()) < displayMetrics.widthPixels / 4)))
			)
			&& event.getPointerCount() == 2
			&& !sender.equals("?")
			){
				// Needs exactly two pointers and a sender other than '?'. For '?' the buttons
				// below open settings, the intro or the volume control instead.
				showExcludeAppDialog();
				showHints = false;
			}
			return true;
		// The three one-finger checks are separate ifs, so one gesture can satisfy more than one.
		// The first uses quarter-screen drift limits, the other two sixth-screen limits.
		case MotionEvent.ACTION_UP:
			if (displayMetrics != null
			&& !pendingRead) {
				// Swipe left in portrait or down in landscape
				if (prefs.getBoolean("skip", true) && 
						((touchStartX - event.getX() > displayMetrics.widthPixels / 7
						&& displayMetrics.heightPixels > displayMetrics.widthPixels
						&& Math.abs(touchStartY - event.getY()) < displayMetrics.heightPixels / 4)
						|| (event.getY() - touchStartY > displayMetrics.heightPixels / 4
						&& displayMetrics.heightPixels < displayMetrics.widthPixels
						&& Math.abs(touchStartX - event.getX()) < displayMetrics.widthPixels / 4))) {
					// Skips to the next reading by hiding controls, stopping speech and reading
					// again.
					resetState();
				}
				// Swipe left in landscape or down in portrait
				if (prefs.getBoolean("skip", true) && 
						((touchStartX - event.getX() > displayMetrics.widthPixels / 7
						&& displayMetrics.heightPixels < displayMetrics.widthPixels
						&& Math.abs(touchStartY - event.getY()) < displayMetrics.heightPixels / 6)
						|| (event.getY() - touchStartY > displayMetrics.heightPixels / 6
						&& displayMetrics.heightPixels > displayMetrics.widthPixels
						&& Math.abs(touchStartX - event.getX()) < displayMetrics.widthPixels / 6))) {
					// With the reply panel open, this swipe only silences speech. Otherwise it
					// stops sensor listening and opens the panel.
					if (waitingReply)
						stopSpeech();
					else {
						unregisterSensors();
						showControls();
					}
				}
				// Swipe right in landscape or up in portrait
				if (prefs.getBoolean("skip", true) && 
						((event.getX() - touchStartX > displayMetrics.widthPixels / 7
						&& displayMetrics.heightPixels < displayMetrics.widthPixels
						&& Math.abs(touchStartY - event.getY()) < displayMetrics.heightPixels / 6)
						|| (touchStartY - event.getY() > displayMetrics.heightPixels / 6
						&& displayMetrics.heightPixels > displayMetrics.widthPixels
						&& Math.abs(touchStartX - event.getX()) < displayMetrics.widthPixels / 6))) {
					// The opposite swipe closes an open panel and hands back to the idle flow.
					// When no panel is open, it dismisses the notification.
					if (waitingReply) {
						hideControls();
						onSpeechIdle();
					}
					else
						dismissNotification();
				}
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * Requests dismissal by broadcast, confirms with a toast, slides the card away, marks it
	 * hidden and moves on to the next reading.
	 */
	void dismissNotification() {
		sendCommand("dismiss");
		Toast.makeText(getApplicationContext(),
				this.getResources().getString(R.string.dismissed),
				Toast.LENGTH_SHORT).show();
		Animation slideDown = AnimationUtils
				.loadAnimation(FullscreenActivity.this, R.anim.bottom_down);
		card.startAnimation(slideDown);
		card.setVisibility(View.GONE);
		hideCard = true;
		resetState();
	}

	/**
	 * Each listener is removed at most once: its sensor reference is cleared after unregistering,
	 * and a null reference skips the call. The shake listener is touched only in single mode.
	 */
	void unregisterSensors() {
		if (proximitySensor != null	) {
			try {
				sensorManager.unregisterListener(this);
				proximitySensor = null;
			} catch (Exception e) { }
		}
		if (singleMode && shakeSensor != null) {
			try {
				sensorManager.unregisterListener(shakeDetector);
				shakeSensor = null;
			} catch (Exception e) { }
		}
	}

	void resetState() {
		showHints = false;
		hideControls();
		stopSpeech();
		readNotifications();
	}

	void sendCommand(String cmd) {
		sendCommand(cmd, null);
	}

	/**
	 * Adds the message extra only when one is given. A failed send is caught and ignored, so
	 * callers get no signal that the command was not sent.
	 */
	void sendCommand(String cmd, String msg) {
		Intent intent = new Intent(
				"hu.zenveza.notifications.NLS");
		intent.putExtra("command", cmd);
		if (msg != null)
			intent.putExtra("msg", msg);
		intent.putExtra("id", repeatCount);
		try {
		getApplicationContext().sendBroadcast(intent);
		}
		catch (Exception e) { }
	}
	
	/**
	 * Pauses reading by setting pendingRead and stopping speech, then asks whether to add sender
	 * to the 'apps' preference set. Both buttons resume reading and clear pendingRead. Shutdown
	 * runs only if pendingRead is already false when the button is handled.
	 */
	void showExcludeAppDialog() {
		pendingRead = true;
		stopSpeech();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.alert_title_exclude_app).replace("%s", sender))
				.setMessage(getString(R.string.alert_description_exclude_app).replace("%s", sender))
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								readNotifications();
								showHints = false;
								if (!pendingRead)
									shutdown("cancel black");
								pendingRead = false;
							}
						})
				.setPositiveButton(R.string.exclude_app,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								try {
									SharedPreferences.Editor editor = prefs.edit();
									// Copied into a new set because the set returned by
									// getStringSet must not be changed in place. Adding a sender
									// that is already listed leaves the set as it was.
									Set<String> whitelist = new HashSet<String>(prefs
											.getStringSet("apps",
													new HashSet<String>()));
									whitelist.add(sender);
									editor.putStringSet("apps", whitelist);
									editor.commit();
									Intent intent = new Intent(
											"hu.zenveza.notifications.NLS");
									// Tells the receiving side to reload preferences so the new
									// entry takes effect.
									intent.putExtra("command", "refresh-prefs");
									try {
									sendBroadcast(intent);
									}
									catch (Exception e) { }
								} catch (Exception e) {
									Toast.makeText(
											getApplicationContext(),
											R.string.toast_error_adding,
											Toast.LENGTH_LONG).show();
								}
								readNotifications();
								showHints = false;
								if (!pendingRead)
									shutdown("black list");
								pendingRead = false;
							}
						})
				.setIcon(R.drawable.ic_except);
		builder.create();
		builder.show();
	}

	/**
	 * Slides the reply panel in only when it is closed, swapping the back icon to settings for '?'
	 * outside single mode. Every call records the sender and restarts the timeout.
	 */
	@Override
	protected void showControls() {
		if (!waitingReply) {
			waitingReply = true;
			Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
			topPanel.startAnimation(slideUp);
			topPanel.setVisibility(View.VISIBLE);
			if (!singleMode
					&& sender.equals("?")) {
				try {
					backIcon.setImageResource(R.drawable.ic_launcher_settings);;
				} catch (Exception e) { }
			}
		}
		pendingPackage = sender;
		scheduleTimeout();
	}

	/**
	 * Counterpart of showControls: it animates the panel out only if it was open, restores the
	 * back icon for '?', and always cancels the timeout.
	 */
	@Override
	protected void hideControls() {
		if (waitingReply) {
			Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
			topPanel.startAnimation(slideDown);
			waitingReply = false;
			topPanel.setVisibility(View.GONE);
			if (!singleMode
					&& sender.equals("?")) {
				try {
					backIcon.setImageResource(R.drawable.nonadaptive_launcher);;
				} catch (Exception e) { }
			}
		}
		cancelTimeout();
	}
	
	/**
	 * Releases the wake lock and sensors, marks idleTimeout and silences speech before another app
	 * takes over.
	 */
	private void endSession() {
		releaseWakeLock();
		unregisterSensors();
		idleTimeout = true;
		stopSpeech();
	}

	/**
	 * For '?' cards, a muted stream is raised to half of its maximum (for example 15/2 = 7);
	 * otherwise the store page opens and the session ends. For any other sender, the notification
	 * is dismissed.
	 */
	public void buttonLeft(View v) {
		if (sender.equals("?")) {
			if (audioManager.getStreamVolume(streamType) < 1) {
				audioManager.setStreamVolume(streamType, audioManager.getStreamMaxVolume(streamType) / 2, AudioManager.FLAG_SHOW_UI);
				try {
				// The icon shows unmute again if the volume still reads zero after the change.
				rightIcon.setImageResource(
						audioManager.getStreamVolume(streamType) < 1
						? R.drawable.b_unmute : R.drawable.b_gopro);
				}
				catch (Exception e) { }
			}
			else {
			final Uri marketUri = Uri
					.parse("market://details?id=hu.zenveza.notifications.pro");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
			try {
				startActivity(goToMarket);
				endSession();
			} catch (Exception e) { }
			}
		} else
			dismissNotification();
	}

	/**
	 * Sets replyRequested first. A '?' card opens settings in a new task and then shuts down;
	 * other senders end the session and broadcast the launch command.
	 */
	public void buttonCenter(View v) {
		replyRequested = true;
		if (sender.equals("?")) {
			// Settings are skipped only when testMode is on while switchMode and singleMode are
			// both off.
			if (!testMode || switchMode || singleMode) {
				Intent settings = new Intent(this, SettingsActivity.class);
				settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(settings);
			}
			shutdown("center");
		} else {
			endSession();
			sendCommand("launch");
		}
	}

	/**
	 * '?' cards mark the card hidden and open the intro slider. Other senders start a dictation
	 * when a reply is possible, or fall back to the exclude dialog.
	 */
	public void buttonRight(View v) {
		if (sender.equals("?")) {
			hideCard = true;
			Intent intro = new Intent(this, IntroSlider.class);
			startActivity(intro);
		} else {
			if (canReply)
				startDictation(1971);
			else {
				hideControls();
				showExcludeAppDialog();
			}
		}
	}

	/**
	 * With nothing dictated yet, this starts a fresh dictation. Otherwise it asks for a
	 * confirmation command, offering up to four alternatives for onActivityResult to scan.
	 */
	@Override
	protected void startReply() {
		if (dictatedMessage.isEmpty())
			startDictation(1971);
		else {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,4);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Send | Hear again | Start over | Add more | Cancel");
			try {
				startActivityForResult(intent, 1972);
			} catch (Exception e) { }
		}
	}

	/**
	 * Listens for a spoken command, with a shorter option list in single mode. fullscreenMode is
	 * set before launching and cleared if no recognizer can start.
	 */
	@Override
	protected void onReplyRequested() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,4);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, singleMode ?
				"Reply | Dismiss | Close" : "Reply | Repeat | Dismiss | Next"
				);
		try {
			fullscreenMode = true;
			startActivityForResult(intent, 1974);
		} catch (Exception e) {
			fullscreenMode = false;
		}
	}

	/**
	 * Stops speech, releases the wake lock and closes the panel before launching the recognizer
	 * for one result. The language comes from the three-part 'locale' preference: the default
	 * 'es,US,es-US' gives 'es-US', and a third part of 'en' uses the first part instead. Without
	 * flagged, or if parsing fails, English is used.
	 */
	private void startDictation(int requestCode) {
		stopSpeech();
		releaseWakeLock();
		replyRequested = true;
		hideControls();
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,1);
		try {
			String[] splitted = prefs.getString("locale", "es,US,es-US").split(",");
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
					flagged ? splitted["en".equals(splitted[2]) ? 0 : 2] : "en");
		} catch (Exception e) {
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en");
		}
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Dictate your reply (in "
				+ (flagged ? " your language" : "English") + ")");
		try {
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {	
			// If no recognizer activity can start, sensors stop and the launch action is broadcast
			// without a message.
			unregisterSensors();
			sendCommand("launch action"); 
		}
	}

	// Request codes: 1971 new dictation, 1973 appended dictation,
	// 1972 confirmation of the dictated message, 1974 voice command
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dictation results are capitalised, stored and read back, followed by the confirmation
		// prompt. Confirmation and command results are matched against each alternative, and the
		// first match wins. A cancelled confirmation or append asks again. Other cancellations
		// resume reading for '?' or reopen the panel.
		ArrayList<String> results;
		boolean done = false;
		if (resultCode == Activity.RESULT_OK) {
			results = data != null ? data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
			if (data != null && results.size() <= 0)
				;
			else {
				if (requestCode == 1971 || requestCode == 1973) {
					// Null data marks the internal replay from the 'hear again' command, which
					// reuses dictatedMessage unchanged.
					if (data != null) {
						dictatedMessage = (requestCode == 1973 ? dictatedMessage : "");
						// Upper-cases the first letter, keeps the rest and closes with '. ', so
						// 'see you soon' becomes 'See you soon. '. A one-character result is kept
						// upper-cased with no period.
						dictatedMessage += results.get(0).substring(0, 1).toUpperCase()
								+ (results.get(0).length() > 1 ?
										results.get(0).substring(1) + ". " : "");
					}
					String helpText = ":<big>Your message:</big><br>" +
							dictatedMessage + "<small><br><br>Send | Hear again | Start over | Add more | Cancel</small>";
					// Built from the first two parts of the locale preference, such as 'es' and
					// 'US' from the default.
					Locale deviceLocale = new Locale(
							prefs.getString("locale", "es,US,es-US").split(",")[0],
							prefs.getString("locale", "es,US,es-US").split(",")[1]);
					if (flagged) {
						try {
							tts.setLanguage(deviceLocale);
						} catch (Exception e) { }
					}
					speak(dictatedMessage,helpText,false);
					try {
						setSpeechLocale(tts, deviceLocale);
					} catch (Exception e) { }
					speak(getString(requestCode == 1971
							? R.string.voice_prompt
							: R.string.voice_prompt2
							), "-", true);
					done = true;
				} else if (requestCode == 1972) {
					// Alternatives are checked in recognizer order. The first one holding a
					// keyword acts, toasts the matched text and returns, which also skips the
					// base-class call at the end.
					for (int i=0; !done && i<results.size(); i++) {
						String result = results.get(i).toLowerCase();
						// Matching is by substring in this fixed group order, so a phrase with
						// several keywords takes the first group listed. For example, 'send it
						// now' sends even though 'now' contains 'no'.
						if (result.contains("yes")
							|| result.contains("send")
							|| result.contains("ok")
							|| result.contains("okay")) {
							done = true;
							try {
								setSpeechLocale(tts, null);
							} catch (Exception e) { }
							// Unless lastQuiet is set, a confirmation is spoken and the text also
							// goes to the clipboard. With lastQuiet, a sent-message line is spoken
							// after the broadcast and reading resumes.
							if (!lastQuiet) {
								speak(getString(R.string.voice_paste),
									singleMode ? "$" : null, false);
								ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText("Message", dictatedMessage);
								clipboard.setPrimaryClip(clip);
							}
							unregisterSensors();
							releaseWakeLock();
							// The text travels as the 'msg' extra and is cleared right after, so
							// the next reply starts empty.
							sendCommand("launch action", dictatedMessage);
							dictatedMessage = "";
							if (lastQuiet) {
								speak(getString(R.string.message_sent),
										singleMode ? "$" : null, false);
								replyRequested = false;	
								readNotifications();
							}
						}
						else if (result.contains("hear")
								|| result.contains("again")
								|| result.contains("repeat")) {
							done = true;
							// Re-enters with null data to replay the stored message without
							// changing it.
							onActivityResult(1973, Activity.RESULT_OK, null);
						}
						else if (result.contains("start")
								|| result.contains("retry")) {
							done = true;
							startDictation(1971);
						}
						else if (result.contains("add")
								|| result.contains("more")) {
							done = true;
							startDictation(1973);
						}
						else if (result.contains("cancel")
								|| result.contains("no")
								|| result.contains("exit")
								|| result.contains("next")) {
							done = true;
							dictatedMessage = "";
							replyRequested = false;
							readNotifications();
						}
						if (done) {
							Toast.makeText(getApplicationContext(), results.get(i), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// No alternative matched, so the confirmation question is asked again.
					if (!done) {
						replyRequested = true;
						startReply();
					}
				} else if (requestCode == 1974) {
					for (int i=0; !done && i<results.size(); i++) {
						String result = results.get(i).toLowerCase();
						if (result.contains("respond")
								|| result.contains("reply")
								|| result.contains("answer") 
								|| result.contains("yes")) {
							done = true;
							startDictation(1971);
						}
						else if (!singleMode
								&& (result.contains("hear")
								|| result.contains("repeat")
								|| result.contains("again"))) {
							done = true;
							replyRequested = false;	
							lastIndex--;
							if (singleMode) lastIndex = -2;
							readNotifications();
						}
						else if (result.contains("dismiss")
								|| result.contains("archive") 
								|| result.contains("remove")) {
							done = true;
							replyRequested = false;	
							dismissNotification();
						}
						if (done) {
							Toast.makeText(getApplicationContext(), results.get(i), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
			}
		} else if (requestCode == 1972 || requestCode == 1973) {
			replyRequested = true;
			startReply();
		}
		else {
			// For any other non-OK result, a '?' card moves lastIndex back one (or to -2 in single
			// mode) and reads again, while other cards reopen the reply panel.
			if (sender.equals("?")) {
				replyRequested = false;
				lastIndex--;
				if (singleMode) lastIndex = -2;
				readNotifications();
			}
			else
				showControls();
		}
		// A voice command with no recognised keyword falls back to reading. Matched commands have
		// already returned.
		if (requestCode == 1974 && !done) {
			replyRequested = false;	
			readNotifications();
		}
		// The base class sees only results that carry data, so the internal null-data replay never
		// reaches it.
		if (data != null)
			super.onActivityResult(requestCode, resultCode, data);
	}
}
