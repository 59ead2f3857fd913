/*
 * Periodically flushes the counter values that TempDataUpdateService holds back into usage rows.
 * Each intent starts a worker thread and then arms the next run the stored number of minutes
 * ahead. While MobileTracker.isStarted is set, the worker takes the service lock and uses two
 * transaction pairs. The first walks every UID known to TempDataDBAdapter and the second handles
 * the device totals, writing current minus previous wherever the held current value exceeds the
 * previous one and then resetting the held current value to zero.
 */
package service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.TrafficStats;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import database.ReadingsDBAdapter;
import database.TempDataDBAdapter;

import getters.DataStats;

import java.util.Calendar;

public class UpdateService extends IntentService {

	private static final String TAG = "Call SMS Data";

	private ReadingsDBAdapter db;
	private TempDataDBAdapter tempDb;
	private SharedPreferences prefs;
	private int frequency;

	public UpdateService() {
		super(UpdateService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		db = new ReadingsDBAdapter(getApplicationContext());
		tempDb = new TempDataDBAdapter(getApplicationContext());
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// This value is in minutes, unlike the seconds used by TempDataUpdateService: the default
		// 15 flushes every quarter hour while sampling runs every three minutes.
		frequency = prefs.getInt("data_update_frequency", 15);

		Thread t = new Thread() {
			public void run() {

				if (MobileTracker.isStarted) {
					Log.v(TAG, "start update");
					Calendar cal = Calendar.getInstance();
					long timeNow = cal.getTimeInMillis();
					int minute = cal.get(Calendar.MINUTE);
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					int dayWeek = cal.get(Calendar.DAY_OF_WEEK);
					int dayMonth = cal.get(Calendar.DAY_OF_MONTH);
					int month = cal.get(Calendar.MONTH);
					int year = cal.get(Calendar.YEAR);

					try {
						synchronized (UpdateService.this) {
							Cursor cur = null;
							try {
								db.beginTransaction();
								tempDb.beginTransaction();
								// Each row's column 0 is read as the UID.
								cur = tempDb.getAllUID();
								cur.moveToFirst();
								while (!cur.isAfterLast()) {
									int uid = cur.getInt(0);
									long tempIn = DataStats.getUidRxBytes(uid);
									long tempOut = DataStats.getUidTxBytes(uid);
									long total = tempIn + tempOut;
									long preData = tempDb.getUIDPreValue(uid);
									long data = tempDb.getUIDCurValue(uid);
									// Only UIDs whose held value grew are flushed; the others keep
									// their stored values.
									if (data > preData) {
										db.insertUIDData(uid, timeNow, data - preData, 1, minute, hour, dayWeek, dayMonth, month, year);
										if ((TrafficStats.getMobileRxBytes() != TrafficStats.UNSUPPORTED) && (TrafficStats.getMobileTxBytes() != TrafficStats.UNSUPPORTED)) {
											// The new previous value is the recorded amount if the
											// live counter has not fallen below it, and otherwise
											// the live total. For example, pre 1000, cur 1500 and
											// live 1600 record 500 and store pre 1500, cur 0; a
											// live 300 would store pre 300.
											if (total >= data) {
												tempDb.updateUIDData(uid, data, 0);
											}
											else if (total < data) {
												tempDb.updateUIDData(uid, total, 0);
											}
										} else {
											// Without mobile counters, both stored values are
											// cleared.
											tempDb.updateUIDData(uid, 0, 0);
										}
									}
									cur.moveToNext();
								}
								db.setTransactionSuccessful();
								tempDb.setTransactionSuccessful();
							}
							catch (Exception e) {
								Log.e(TAG, e.toString());
							}
							finally {
								cur.close();
								db.endTransaction();
								tempDb.endTransaction();
							}
							try {
								db.beginTransaction();
								tempDb.beginTransaction();
								final long preInData = tempDb.getPreValue(1);
								final long preOutData = tempDb.getPreValue(2);
								final long inData = tempDb.getCurValue(1);
								final long outData = tempDb.getCurValue(2);
								long temp1, temp2;
								// Both directions must have grown for a totals row to be written;
								// otherwise the stored values stay as they are.
								if (inData > preInData && outData > preOutData) {
									db.insertData(timeNow, inData - preInData, outData - preOutData, 1, minute, hour, dayWeek, dayMonth, month, year);
									if ((TrafficStats.getMobileRxBytes() != TrafficStats.UNSUPPORTED) && (TrafficStats.getMobileTxBytes() != TrafficStats.UNSUPPORTED)) {
										temp1 = TrafficStats.getMobileRxBytes();
										temp2 = TrafficStats.getMobileTxBytes();
										// Each direction on its own: a counter that restarted
										// takes its new value, the other the amount recorded.
										tempDb.updateData(1, temp1 >= inData ? inData : temp1, 0);
										tempDb.updateData(2, temp2 >= outData ? outData : temp2, 0);
									}
									else {
										tempDb.updateData(1, 0, 0);
										tempDb.updateData(2, 0, 0);
									}
								}
								db.setTransactionSuccessful();
								tempDb.setTransactionSuccessful();
							}
							finally {
								db.endTransaction();
								tempDb.endTransaction();
							}
						}
					}
					catch (Exception e) {
						Log.e(TAG, e.toString());
					}
					Log.v(TAG, "done update");
					// This is reached only while tracking is on; with tracking off the thread ends
					// without clearing the fields.
					Destroy();
				}
			}
		};
		t.start();
	
		scheduleNextUpdate();
	}
	
	public void Destroy() {
		db = null;
		prefs = null;
		super.onDestroy();
		System.gc();
	}

	private void scheduleNextUpdate() {
		Intent intent = new Intent(this, getClass());
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		long currentTimeMillis = System.currentTimeMillis();
		// With frequency 15, the alarm is set 900,000 ms ahead, and the same request code and flag
		// replace any earlier alarm.
		long nextUpdateTimeMillis = currentTimeMillis + frequency * DateUtils.MINUTE_IN_MILLIS;

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingIntent);
	}
}
