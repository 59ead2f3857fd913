/*
 * Once a day, for cycle type 1, moves the stored cycle start day into the week ending today,
 * stepping whole weeks from the cycle that CheckCycle reports. onHandleIntent starts a worker
 * thread for that update and, without waiting for it, sets the next run of this service for the
 * coming local midnight. The result goes back to the "startcycle" default preference, the key read
 * here as the start day.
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

import getters.CheckCycle;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class DailySyncService extends IntentService {

	private Context ctx;
	private SharedPreferences prefs;
	private SharedPreferences.Editor edit;
	private static final String TAG = "Call SMS Data";

	public DailySyncService() {
		super(DailySyncService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		ctx = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		edit = prefs.edit();

		// start a new thread to move a weekly cycle start day up to date
		Thread t = new Thread() {
			public void run() {

				try {

					Log.v(TAG, "start daily sync");
					CheckCycle checkCycle = new CheckCycle();
					int mDay = prefs.getInt("startcycle", 1);
					int cycleType = prefs.getInt("cycletype", 2);
					// Only cycle type 1 is adjusted; other types leave "startcycle" as it is.
					if (cycleType == 1) {
						checkCycle.GetCycle(cycleType, mDay, ctx);

						// today
						Calendar cal = Calendar.getInstance();
						// Today is taken at midnight so that day counts compare whole dates.
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);

						Calendar cycleDate = checkCycle.calStart;
						// Forward case: while the start is seven or more whole days before today,
						// it moves one week at a time. E.g. the 1st with today the 16th becomes
						// the 8th, then the 15th, and stops one day behind.
						if (cal.after(cycleDate)) {
							do {
								Days days = Days.daysBetween(new DateTime(
										cycleDate.getTimeInMillis()),
										new DateTime(cal.getTimeInMillis()));
								int daysInt = days.getDays();

								if (daysInt >= 7) {
									// add and recheck
									cycleDate.add(Calendar.DAY_OF_MONTH, 7);
									Days days2 = Days.daysBetween(
											new DateTime(cycleDate
													.getTimeInMillis()),
											new DateTime(cal.getTimeInMillis()));
									daysInt = days2.getDays();
								}
								if (daysInt < 7) {
									break;
								}
							} while (true);
						} else if (cycleDate.after(cal)) {

							// last date
							cycleDate = checkCycle.calEnd;
							do {
								Days days = Days.daysBetween(new DateTime(cal
										.getTimeInMillis()), new DateTime(
										cycleDate.getTimeInMillis()));
								int daysInt = days.getDays();

								if (daysInt >= 7) {
									// subtract and recheck
									cycleDate.add(Calendar.DAY_OF_MONTH, -7);
									Days days2 = Days.daysBetween(new DateTime(
											cal.getTimeInMillis()),
											new DateTime(cycleDate
													.getTimeInMillis()));
									daysInt = days2.getDays();
								}
								if (daysInt < 7) {
									break;
								}
							} while (true);
							if (cycleDate.after(cal)) {
								cycleDate.add(Calendar.DAY_OF_MONTH, -7);
							}
						}

						// Only the day of month is stored, and it is read back as mDay on the next
						// run.
						int day = cycleDate.get(Calendar.DAY_OF_MONTH);
						edit.putInt("startcycle", day);
						edit.commit();
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e(TAG, ex.toString());
				}
				Log.v(TAG, "done daily sync");
			}
		};
		t.start();
		// schedule the next sync
		scheduleNextUpdate();
	}

	private void scheduleNextUpdate() {
		Intent intent = new Intent(this, this.getClass());
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// tomorrow midnight
		Calendar cal = Calendar.getInstance();
		// The next run comes at the coming local midnight; because the PendingIntent is the same,
		// this alarm replaces any earlier one for the service.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long nextUpdateTimeMillis = cal.getTimeInMillis();
		// Schedule alarm
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingIntent);
	}

}
