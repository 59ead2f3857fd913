/*
 * Samples per-app and device-wide mobile byte counters on a timer and turns their changes into
 * usage rows. Each intent starts a worker thread and at once arms the next run through the alarm
 * service, so runs repeat at a fixed interval whether or not the previous thread has finished. The
 * worker acts only while MobileTracker.isStarted is set, mobile counters are supported and the
 * active network is mobile. It walks the UIDs listed under /proc/uid_stat, keeps a UID-to-package
 * table in ReadingsDBAdapter, and keeps previous and current counter values per UID and for the
 * totals in TempDataDBAdapter. Each unit of work locks on the service instance and opens a
 * transaction on both adapters.
 */
package service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.selvotia.usagemonitor.R;

import database.ReadingsDBAdapter;
import database.TempDataDBAdapter;

import getters.DataStats;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TempDataUpdateService extends IntentService {

	private static final String TAG = "Call SMS Data";

	private ReadingsDBAdapter db;
	private TempDataDBAdapter tempDb;
	private SharedPreferences prefs;
	/**
	 * Interval between runs in seconds, set on each intent before the alarm is armed.
	 */
	private int frequency;

	public TempDataUpdateService() {
		super(TempDataUpdateService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		db = new ReadingsDBAdapter(getApplicationContext());
		tempDb = new TempDataDBAdapter(getApplicationContext());
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The stored preference is in minutes, and this service runs at a fifth of it, in seconds:
		// the default 15 gives 15 * 60 / 5 = 180 seconds, three minutes.
		frequency = prefs.getInt("data_update_frequency", 15) * 60 / 5;

		// Work runs on a separate thread, so onHandleIntent returns at once and the next alarm is
		// set straight away.
		Thread t = new Thread() {
			public void run() {
				
				Log.v(TAG, "start data");

				if (MobileTracker.isStarted) {
					// One timestamp and calendar breakdown is taken up front and shared by every
					// row this run inserts.
					Calendar cal = Calendar.getInstance();
					long time = cal.getTimeInMillis();
					int minute = cal.get(Calendar.MINUTE);
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					int dayWeek = cal.get(Calendar.DAY_OF_WEEK);
					int dayMonth = cal.get(Calendar.DAY_OF_MONTH);
					int month = cal.get(Calendar.MONTH);
					int year = cal.get(Calendar.YEAR);

					try {
						// The whole run is skipped when the platform can't report mobile counters
						// or the active network is not mobile, so traffic on any other network is
						// never sampled here.
						if ((TrafficStats.getMobileRxBytes() != TrafficStats.UNSUPPORTED) && (TrafficStats.getMobileTxBytes() != TrafficStats.UNSUPPORTED) && (isMobileNetworkAvailable())) {

							Log.v(TAG, "in mobile");

							String appName = "";
							List<Integer> uidList = new ArrayList<Integer>();

							// Each entry name in this directory is parsed as a UID. If the
							// directory can't be listed the list stays empty, and a name that
							// isn't a number throws into the outer catch and ends the run.
							File procUID = new File("/proc/uid_stat/");
							String[] children = procUID.list();
							if (children != null) {
								for (int i = 0; i < children.length; i++) {
									int uid = Integer.parseInt(children[i]);
									uidList.add(uid);
								}
							}

							for (Integer u : uidList) {
								// Each UID gets its own lock and transaction pair, and an
								// exception for one UID is printed while the loop carries on with
								// the next.
								synchronized (TempDataUpdateService.this) {
									try {
										db.beginTransaction();
										tempDb.beginTransaction();
										int uid = u;
										long tempIn = DataStats.getUidRxBytes(uid);
										long tempOut = DataStats.getUidTxBytes(uid);
										long temp = tempIn + tempOut;
										String packageName = "";
										String[] packages;
										PackageManager pm = getApplicationContext().getPackageManager();
										packages = pm.getPackagesForUid(uid);
										if (packages != null) {
											// Only the first package of a shared UID is used as
											// its name.
											packageName = pm.getPackagesForUid(uid)[0];
										}
										// UIDs with no traffic are skipped entirely, so they get
										// no package row and no counter entry.
										if (temp > 0) {
											// An unmapped package is named before insertion; a
											// NameNotFoundException leaves it unmapped, but its
											// counters below are still tracked.
											if (!db.UIDPackageExists(packageName)) {
												try {
													if (uid == android.os.Process.SYSTEM_UID) {
														packageName = "android";
														appName = getApplicationContext().getString(R.string.android_os);
													}
													else if (packages != null) {
														ApplicationInfo ai = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo;
														appName = (String) ai.loadLabel(pm);
													}
													else {
														packageName = "misc";
														appName = getApplicationContext().getString(R.string.android_os);
													}
													// A UID that already has a row is not inserted
													// again, even when its package name differs.
													if (!db.UIDExists(uid)) {
														db.insertUIDPackage(uid, packageName, appName);
													}
												}
												catch (PackageManager.NameNotFoundException e) {
													e.printStackTrace();
												}
											}
											else {
												db.updateUIDPackage(uid, packageName);
											}
											// The zero defaults mean a UID seen for the first time
											// takes the curData == 0 branch with preData 0, so its
											// whole counter total is recorded: temp 4000 inserts
											// 4000 and stores 4000 as both values.
											long preData = 0;
											long curData = 0;

											if (!tempDb.UIDExists(uid)) {
												tempDb.insertUIDData(uid, temp, 0);
											}
											else {
												preData = tempDb.getUIDPreValue(uid);
												curData = tempDb.getUIDCurValue(uid);
											}
											// A curData of 0 means the last value was flushed, so
											// any change against preData is recorded now. A
											// counter below preData is taken as restarted from
											// zero, and its whole value is recorded.
											if (curData == 0) {
												if (temp > preData) {
													db.insertUIDData(uid, time, temp - preData, 1, minute, hour, dayWeek, dayMonth, month, year);
													tempDb.updateUIDData(uid, temp, temp);
												} else if (temp < preData) {
													db.insertUIDData(uid, time, temp, 1, minute, hour, dayWeek, dayMonth, month, year);
													tempDb.updateUIDData(uid, temp, temp);
												}
											} else if (curData > 0) {
												if (temp > curData) {
													tempDb.updateUIDData(uid, preData, temp);
												} else if (curData > temp) {
													// A drop means the counter restarted, so the new
													// reading is added to the last held value. For
													// example, pre 1000, cur 1500 and temp 200 record
													// 1500 + 200 - 1000 = 700 and store pre 200, cur 0.
													curData = curData + temp;
													db.insertUIDData(uid, time, curData - preData, 1, minute, hour, dayWeek, dayMonth, month, year);
													tempDb.updateUIDData(uid, temp, 0);
												}
											}
											db.setTransactionSuccessful();
											tempDb.setTransactionSuccessful();
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									finally {
										db.endTransaction();
										tempDb.endTransaction();
									}
								}
							}

							// Device totals are handled after every UID, keyed 1 for received and
							// 2 for sent bytes in TempDataDBAdapter.
							try {
								if ((TrafficStats.getMobileRxBytes() != TrafficStats.UNSUPPORTED) && (TrafficStats.getMobileTxBytes() != TrafficStats.UNSUPPORTED)) {
									synchronized (TempDataUpdateService.this) {
										try {
											db.beginTransaction();
											tempDb.beginTransaction();
											long preInData = tempDb.getPreValue(1);
											long preOutData = tempDb.getPreValue(2);
											long curInData = tempDb.getCurValue(1);
											long curOutData = tempDb.getCurValue(2);

											long temp1 = TrafficStats.getMobileRxBytes();
											long temp2 = TrafficStats.getMobileTxBytes();

											// Rx and tx must move the same way, or one stay, for a
											// row to be written; if one rises and the other falls
											// nothing is recorded, yet both stored values are still
											// replaced.
											if (curInData == 0 && curOutData == 0) {
												// Example: stored pre 5000 in and 2000 out, with
												// readings 6000 and 2500, records 1000 and 500 and
												// stores the readings as both values.
												if (temp1 >= preInData && temp2 >= preOutData && temp1 + temp2 > preInData + preOutData) {
													db.insertData(time, temp1 - preInData, temp2 - preOutData, 1, minute, hour, dayWeek, dayMonth, month, year);
												} else if (temp1 < preInData && temp2 < preOutData) {
													db.insertData(time, temp1, temp2, 1, minute, hour, dayWeek, dayMonth, month, year);
												}
												tempDb.updateData(1, temp1, temp1);
												tempDb.updateData(2, temp2, temp2);
											} else if (curInData > 0 && curOutData > 0) {
												// This follows the same hold-and-flush rule as the
												// UID loop, except that both directions must agree.
												if (temp1 > curInData && temp2 > curOutData) {
													tempDb.updateData(1, preInData, temp1);
													tempDb.updateData(2, preOutData, temp2);
												} else if (curInData > temp1 && curOutData > temp2) {
													curInData = curInData + temp1;
													curOutData = curOutData + temp2;
													db.insertData(time, curInData - preInData, curOutData - preOutData, 1, minute, hour, dayWeek, dayMonth, month, year);
													tempDb.updateData(1, temp1, 0);
													tempDb.updateData(2, temp2, 0);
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
							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
							// appName is non-empty only after a run that resolved at least one
							// package label in the UID loop.
							if (!appName.equals("")) {
								System.gc();
							}
						}
					}
					catch (Exception e) {
						Log.e(TAG, e.toString());
					}
				}
				
				Log.v(TAG, "done data");
				
				// This runs whether or not data was gathered, and releases this run's adapters and
				// preferences.
				Destroy();
			}
		};
		t.start();

		scheduleNextUpdate();
	}

	/**
	 * Drops the references set in onHandleIntent and calls the framework onDestroy directly from
	 * the worker thread.
	 */
	public void Destroy() {
		db = null;
		tempDb = null;
		prefs = null;
		super.onDestroy();
		System.gc();
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so each
	 * call replaces the pending alarm instead of adding one; RTC_WAKEUP wakes the device to
	 * deliver it.
	 */
	private void scheduleNextUpdate() {
		Intent intent = new Intent(this, getClass());
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		long currentTimeMillis = System.currentTimeMillis();
		long nextUpdateTimeMillis = currentTimeMillis + frequency * DateUtils.SECOND_IN_MILLIS;

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingIntent);
	}

	/**
	 * Returns true only when an active network exists, is available and connected, and is of
	 * mobile type. Wi-Fi or no network gives false, and any exception is logged and also gives
	 * false.
	 */
	public boolean isMobileNetworkAvailable() {
		boolean check = false;
		ConnectivityManager cm;
		try {
			cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
				int type = networkInfo.getType();
				if (type == ConnectivityManager.TYPE_MOBILE) {
					check = true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return check;
	}
}
