/*
 * Asks 2x3 widgets to refresh by broadcasting the AUTO_UPDATE action and then re-arms its own
 * alarm. It repeats only while the haswidgets2x3 flag is set and the shared widgetupdate interval
 * is positive.
 */
package service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Widget2x3UpdateService extends IntentService {

	private static final String TAG = "Call SMS Data";
	/**
	 * Interval in milliseconds: the default 600000 is ten minutes, and the key is shared with the
	 * 1x1 and 2x1 services.
	 */
	int frequency;

	public Widget2x3UpdateService() {
		super(Widget2x3UpdateService.class.getSimpleName());

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean proceed = preferences.getBoolean("haswidgets2x3", false);
			frequency = preferences.getInt("widgetupdate", 600000);

			// A false flag or a non-positive interval skips both the broadcast and the alarm, so
			// later runs need another start.
			if ((frequency > 0) && (proceed)) {
				Log.v(TAG, "start 2x3 widget update");
				Intent alarmIntent = new Intent("AUTO_UPDATE");
				sendBroadcast(alarmIntent);

				scheduleNextUpdate();
				Log.v(TAG, "done 2x3 widget update");
				}
			

		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}
	}

	private void scheduleNextUpdate() {

		Intent intent = new Intent(this, getClass());
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		long currentTimeMillis = System.currentTimeMillis();
		
		long nextUpdateTimeMillis = currentTimeMillis + frequency;

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// An RTC alarm does not wake the device; with the default, the next run comes ten minutes
		// after this one, or later if the device is asleep.
		alarmManager.set(AlarmManager.RTC, nextUpdateTimeMillis, pendingIntent);
		
	}
}
