package service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import database.ReadingsDBAdapter;

import java.util.Calendar;

/**
 * Records each new call from the call log and each new message from the SMS store into Readings.
 * recordNew is also the history import of SplashScreen.GetData, so both follow one rule: rows of
 * type 1 (incoming/received) and 2 (outgoing/sent) newer than the mark, oldest first.
 */
public class MobileTracker extends Service {

	public static boolean isStarted = false;
	public static final Uri SMS_URI = Uri.parse("content://sms");

	private final IBinder binder = new LocalBinder();
	private ContentObserver callObserver, smsObserver;

	/** Told how many rows a pass records (n = 0) and how many it has recorded; false stops the pass. */
	public interface Progress {
		boolean onRecord(int n, int max);
	}

	public class LocalBinder extends Binder {
		public MobileTracker getService() {
			return MobileTracker.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isStarted = true;
		startService(new Intent(this, UpdateService.class));
		startService(new Intent(this, TempDataUpdateService.class));
		startService(new Intent(this, CheckNotificationService.class));
		startService(new Intent(this, DailySyncService.class));

		callObserver = new Observer(true);
		smsObserver = new Observer(false);
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callObserver);
		getContentResolver().registerContentObserver(SMS_URI, true, smsObserver);
		// what came while nothing watched
		callObserver.onChange(false);
		smsObserver.onChange(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isStarted = true;
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(callObserver);
		getContentResolver().unregisterContentObserver(smsObserver);
		isStarted = false;
		super.onDestroy();
	}

	private class Observer extends ContentObserver {
		private final boolean calls;

		Observer(boolean calls) {
			super(new Handler());
			this.calls = calls;
		}

		@Override
		public void onChange(boolean selfChange) {
			new Thread() {
				public void run() {
					recordNew(getApplicationContext(), calls, null);
				}
			}.start();
		}
	}

	/**
	 * Records the calls (calls true) or messages newer than the mark: the newest date in Readings'
	 * table, or the last date recorded if later (so clearing usage does not bring old rows back).
	 * @return the number of rows recorded
	 */
	public static synchronized int recordNew(Context ctx, boolean calls, Progress progress) {
		ReadingsDBAdapter db = new ReadingsDBAdapter(ctx);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String key = calls ? "lastcalldate" : "lastsmsdate";
		// only rows from the stored mark on can move it
		long mark = prefs.getLong(key, 0);
		mark = Math.max(mark, calls
				? Math.max(newest(db.getInCallByDate(mark, Long.MAX_VALUE)), newest(db.getOutCallByDate(mark, Long.MAX_VALUE)))
				: Math.max(newest(db.getInSMSByDate(mark, Long.MAX_VALUE)), newest(db.getOutSMSByDate(mark, Long.MAX_VALUE))));

		Cursor c = calls
				? ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.DATE, CallLog.Calls.NUMBER,
						CallLog.Calls.DURATION, CallLog.Calls.TYPE }, CallLog.Calls.DATE + " > ?",
						new String[] { Long.toString(mark) }, CallLog.Calls.DATE + " ASC")
				: ctx.getContentResolver().query(SMS_URI, new String[] { "date", "address", "body", "type" }, "date > ?",
						new String[] { Long.toString(mark) }, "date ASC");
		if (c == null) return 0;
		int n = 0;
		db.beginTransaction();
		try {
			if (progress == null || progress.onRecord(0, c.getCount())) {
				while (c.moveToNext()) {
					long date = c.getLong(0);
					int type = c.getInt(3);
					if (type == 1 || type == 2) {
						if (calls) insertCall(db, date, null, c.getString(1), c.getLong(2), type);
						else insertSMS(db, date, null, c.getString(1), c.getString(2) == null ? 0 : c.getString(2).length(), type);
						mark = Math.max(mark, date);
						n++;
					}
					if (progress != null && !progress.onRecord(c.getPosition() + 1, c.getCount())) break;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			c.close();
		}
		prefs.edit().putLong(key, mark).commit();
		return n;
	}

	private static long newest(Cursor c) {
		long max = 0;
		while (c.moveToNext()) max = Math.max(max, c.getLong(c.getColumnIndexOrThrow(ReadingsDBAdapter.KEY_DATE)));
		c.close();
		return max;
	}

	/** insertCall with the time fields taken from date (month 0-based, Sunday = 1, hour 0-23). */
	public static long insertCall(ReadingsDBAdapter db, long date, String name, String tel, long duration, int type) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		return db.insertCall(date, name, tel, duration, type, cal.get(Calendar.MINUTE), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
	}

	public static long insertSMS(ReadingsDBAdapter db, long date, String name, String tel, int length, int type) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		return db.insertSMS(date, name, tel, length, type, cal.get(Calendar.MINUTE), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
	}
}
