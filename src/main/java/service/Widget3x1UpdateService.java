package service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Each run re-arms its own alarm, so updates continue as a self-scheduling chain.
 */
public class Widget3x1UpdateService extends IntentService {
	private static final String TAG = "Call SMS Data";
	int frequency; // in milliseconds

	public Widget3x1UpdateService() {
		super(Widget3x1UpdateService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this.getApplicationContext());
			boolean proceed = prefs.getBoolean("haswidgets3x1", false);
			
			//Get the widget update frequency
			frequency = prefs.getInt("widgetupdate", 10 * 60 * 1000);

			// If either check fails no alarm is set and the chain stops. The default 10 * 60 *
			// 1000 is 600000 ms, ten minutes.
			if (frequency > 0 && (proceed)) {
				Log.v(TAG, "start 3x1 widget update");
				//Broadcast update
				Intent alarmIntent = new Intent("AUTO_UPDATE");
				sendBroadcast(alarmIntent);
	
				// Reschedule update
				scheduleNextUpdate();
				Log.v(TAG, "done 3x1 widget update");
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}

	}

	/** Reschedule the update by creating a wrapper intent and
	 * passing it to the AlarmManager for future execution
	 * of this same service.
	 */
	private void scheduleNextUpdate() {
		// Create a new intent which will be passed to the AlarmManager
		// to start this same service.
		Intent intent = new Intent(this, this.getClass());
		// Same intent and request code 0 give the same PendingIntent, so each set replaces the
		// pending alarm.
		PendingIntent pendingIntent = PendingIntent
				.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long currentTimeMillis = System.currentTimeMillis();
		long nextUpdateTimeMillis = currentTimeMillis + frequency;

		// Schedule an alarm to be fired to trigger this service to start again.
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC does not wake the device; a due alarm fires at next wake.
		alarmManager.set(AlarmManager.RTC, nextUpdateTimeMillis, pendingIntent);
	}
}
