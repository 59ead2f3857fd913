/*
 * Checks call, data and SMS use in the current cycle and warns the user once use reaches 75% of a
 * set limit. onHandleIntent loads preferences and starts a worker thread that runs CheckMinutes,
 * CheckData and CheckSMS in that order, then Destroy. Without waiting for that thread, it sets the
 * next alarm for this service five minutes ahead, moved past a nightly cut-off window. Each check
 * keeps a notify flag and timestamp in the private "Data_Usage" preferences, which hold back a
 * repeat warning for a day. The user's limits and options come from the default preferences, and
 * warnings appear through the DisplayNotification activity.
 */
package service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.selvotia.usagemonitor.R;

import database.ExclusionsDBAdapter;
import database.ReadingsDBAdapter;

import getters.CheckCycle;

import gui.DisplayNotification;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CheckNotificationService extends IntentService {
	/**
	 * Formats percentages with grouping and two decimals, e.g. 1234.5 as "1,234.50".
	 */
	private NumberFormat nf;
	/**
	 * The fields from ctx to editor are set again by each onHandleIntent and cleared by Destroy
	 * once the worker thread is done.
	 */
	private Context ctx;
	private ReadingsDBAdapter db;
	private SharedPreferences prefs;
	private static final String TAG = "Call SMS Data";
	/**
	 * Name of the private preferences file that holds the notify flags and their times, kept apart
	 * from the default preferences where the limits live.
	 */
	private static final String PREFERENCE_NAME = "Data_Usage";
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor editor;
	/**
	 * Minutes between checks; scheduleNextUpdate multiplies it by DateUtils.MINUTE_IN_MILLIS.
	 */
	int frequency;
	/**
	 * Hours of day that bound the window with no checks, read from the default preferences, with
	 * 22 and 6 when unset.
	 */
	int cutOffStart;
	int cutOffEnd;

	public CheckNotificationService() {
		super(CheckNotificationService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		nf = new DecimalFormat("#,##0.00");
		ctx = getApplicationContext();
		db = new ReadingsDBAdapter(ctx);
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPrefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		editor = sharedPrefs.edit();

		// check every 5 minutes
		this.frequency = 5;
		this.cutOffStart = prefs.getInt("cut_off_start_time", 22);
		this.cutOffEnd = prefs.getInt("cut_off_end_time", 6);

		// The checks run on their own thread, so onHandleIntent returns and schedules the next
		// alarm without waiting for the database queries.
		Thread t = new Thread() {
			public void run() {
				try {
					Log.v(TAG, "start check notify");
					// One CheckCycle serves all three checks, and each calls GetCycle again before
					// reading calStart. All three share one try, so an exception in one check
					// skips those after it.
					CheckCycle checkCycle = new CheckCycle();
					CheckMinutes(Calendar.getInstance(), checkCycle);
					CheckData(Calendar.getInstance(), checkCycle);
					CheckSMS(Calendar.getInstance(), checkCycle);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				Log.v(TAG, "done check notify");
				// Runs after the checks whether or not they threw.
				Destroy();
			}
		};
		t.start();
		// schedule the next check
		scheduleNextUpdate();
	}

	/**
	 * Called from the worker thread after the checks; drops the references set in onHandleIntent,
	 * then runs the service's onDestroy and asks for a garbage collection.
	 */
	public void Destroy() {
		// release referenced objects
		ctx = null;
		db = null;
		prefs = null;
		sharedPrefs = null;
		editor = null;
		super.onDestroy();
		System.gc();
	}

	private void scheduleNextUpdate() {
		// The same explicit intent and request code 0 give the same PendingIntent each time, so
		// AlarmManager.set below replaces any alarm already pending for this service instead of
		// adding another.
		Intent intent = new Intent(this, this.getClass());
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Schedule the next update
		long currentTimeMillis = System.currentTimeMillis();
		// 5 minutes gives 300000 ms.
		long nextUpdateTimeMillis = currentTimeMillis + frequency * DateUtils.MINUTE_IN_MILLIS;
		// Time.set splits the instant into local fields so its hour can be tested against the
		// bounds, and the test treats the window as wrapping past midnight, with cutOffStart later
		// than cutOffEnd.
		Time nextUpdateTime = new Time();
		nextUpdateTime.set(nextUpdateTimeMillis);

		// next update time falls in the cut-off period
		if (nextUpdateTime.hour < this.cutOffEnd
				|| nextUpdateTime.hour >= this.cutOffStart) {
			// next update day: only from the cut-off start is it the day after
			boolean nextDay = nextUpdateTime.hour >= this.cutOffStart;
			nextUpdateTime.hour = cutOffEnd;
			nextUpdateTime.minute = 0;
			nextUpdateTime.second = 0;
			// The time is reset to cutOffEnd:00 on the same date, and moved one day
			// on from the cut-off start, e.g. 23:10 becomes 06:00 the next morning and 02:05
			// becomes 06:00 the same morning.
			nextUpdateTimeMillis = nextUpdateTime.toMillis(false) + (nextDay ? DateUtils.DAY_IN_MILLIS : 0);
		}

		// Schedule alarm
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time and wakes a sleeping device; the service then starts
		// again with the same intent, which repeats the loop.
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingIntent);
	}

	/**
	 * Collects the "tel" column of the exclusion rows for a type (1 for calls and 2 for SMS, as
	 * used below) and returns null rather than an empty list when there are no rows; that value
	 * goes straight to the database sums.
	 */
	private List<String> GetExcluded(int type) {
		ExclusionsDBAdapter exclusionsDb = new ExclusionsDBAdapter(this);
		exclusionsDb.open();
		Cursor cur = exclusionsDb.getNumbers(type);
		List<String> nums = null;
		if (cur.moveToFirst()) {
			nums = new ArrayList<String>();
			do {
				nums.add(cur.getString(cur
						.getColumnIndexOrThrow("tel")));
			} while (cur.moveToNext());
		}
		cur.close();
		exclusionsDb.close();
		return nums;
	}

	/**
	 * Warns when call time in the cycle reaches 75% of "calllimit", and only when "calllimitcheck"
	 * is on and the limit is positive; used is divided by 60 and truncated before it is compared
	 * with the limit.
	 */
	private synchronized void CheckMinutes(Calendar cal, CheckCycle checkCycle) {
		long timeNow = cal.getTimeInMillis();
		boolean show = sharedPrefs.getBoolean("callnotify", false);
		if (show) {
			// A shown warning is held back until one calendar day after its stored time; then the
			// flag is cleared and committed so this run may warn again. A set flag with no stored
			// time stays set.
			long time = sharedPrefs.getLong("callnotifytime", -1);
			if (time > -1) {
				Calendar expiry = Calendar.getInstance();
				expiry.setTimeInMillis(time);
				expiry.add(Calendar.DATE, 1);
				time = expiry.getTimeInMillis();
				if (timeNow > time) {
					show = false;
					editor.putBoolean("callnotify", show);
					editor.commit();
				}
			}
		}
		if (!show) {

			boolean check = prefs.getBoolean("calllimitcheck", false);
			if (check) {
				int limit = prefs.getInt("calllimit", 0);
				if (limit > 0) {
					// get exclusions
					List<String> nums = GetExcluded(1);
					int pulse = prefs.getInt("pulselimit", 0);
					int mDay = prefs.getInt("startcycle", 1);
					int cycleType = prefs.getInt("cycletype", 2);
					// Cycle type and start day come from the preferences, and after GetCycle,
					// calStart gives the lower bound of every sum below.
					checkCycle.GetCycle(cycleType, mDay, ctx);

					long used;
					Calendar calNStart = null;
					Calendar calNEnd = null;
					Calendar calWStart = null;
					Calendar calWEnd = null;

					// nights limit check
					boolean isNights = prefs.getBoolean("nightscheck", false);
					// weekends limit check
					boolean isWeekends = prefs.getBoolean("weekendscheck",
							false);

					// The nights and weekends windows are built only when enabled, with only hour
					// and minute replaced, so seconds and milliseconds keep the current values; a
					// window that is off is passed as null to the sums.
					if (isNights) {
						calNStart = Calendar.getInstance();
						calNEnd = Calendar.getInstance();
						// The window is set on today's date with the stored hours.
						calNStart.set(Calendar.HOUR_OF_DAY,
								prefs.getInt("nightsstarthour", 21));
						calNStart.set(Calendar.MINUTE,
								prefs.getInt("nightsstartmin", 0));
						calNEnd.set(Calendar.HOUR_OF_DAY,
								prefs.getInt("nightsendhour", 6));
						calNEnd.set(Calendar.MINUTE,
								prefs.getInt("nightsendmin", 0));
					}

					if (isWeekends) {
						calWStart = Calendar.getInstance();
						calWEnd = Calendar.getInstance();
						calWStart.set(Calendar.HOUR_OF_DAY,
								prefs.getInt("weekendsstarthour", 21));
						calWStart.set(Calendar.MINUTE,
								prefs.getInt("weekendsstartmin", 0));
						calWEnd.set(Calendar.HOUR_OF_DAY,
								prefs.getInt("weekendsendhour", 6));
						calWEnd.set(Calendar.MINUTE,
								prefs.getInt("weekendsendmin", 0));
					}

					// With "unlimitedincall" on, the default, only outgoing calls count; otherwise
					// the incoming and outgoing sums are added.
					if (prefs.getBoolean("unlimitedincall", true)) {
						used = db.getOutCallSumByExcluded(pulse,
								checkCycle.calStart.getTimeInMillis(), timeNow,
								nums, calNStart, calNEnd, calWStart, calWEnd);
					} else {
						long in = db.getInCallSumByExcluded(pulse,
								checkCycle.calStart.getTimeInMillis(), timeNow,
								nums, calNStart, calNEnd, calWStart, calWEnd);
						long out = db.getOutCallSumByExcluded(pulse,
								checkCycle.calStart.getTimeInMillis(), timeNow,
								nums, calNStart, calNEnd, calWStart, calWEnd);
						used = in + out;
					}

					// Example: limit 100 gives a threshold of (int)75.0 = 75. A used value of 4500
					// gives 4500/60 = 75, so the warning fires at 75.00 percent, while 4499
					// truncates to 74 and does not.
					if ((int) (used / 60L) >= (int) (limit * 0.75)) {
						double percentage = used / 60.0 / limit * 100d;
						// The flag and time are committed before the activity starts, so runs
						// within the next day skip this check even if the display fails.
						editor.putBoolean("callnotify", true);
						editor.putLong("callnotifytime", timeNow);
						editor.commit();
						// notify
						String title = ctx
								.getString(R.string.minutes_limit_warning);
						String percentText = nf
								.format(percentage);
						StringBuilder sb = new StringBuilder(percentText)
								.append(ctx
										.getString(R.string.minutes_nearly_exceeded));
						// ID 100 marks call warnings, while data uses 101 and SMS 102.
						AlarmNotify(100, title, sb.toString());
					}
				}
			}
		}
	}

	/**
	 * Applies the same flag, one-day hold and 75% rule as CheckMinutes to the incoming plus
	 * outgoing data sums since the cycle start, with no exclusions or time windows.
	 */
	private synchronized void CheckData(Calendar cal, CheckCycle checkCycle) {
		long timeNow = cal.getTimeInMillis();
		boolean show = sharedPrefs.getBoolean("datanotify", false);

		if (show) {
			long time = sharedPrefs.getLong("datanotifytime", -1);
			if (time > -1) {
				Calendar expiry = Calendar.getInstance();
				expiry.setTimeInMillis(time);
				expiry.add(Calendar.DATE, 1);
				time = expiry.getTimeInMillis();
				if (timeNow > time) {
					show = false;
					editor.putBoolean("datanotify", show);
					editor.commit();
				}
			}
		}
		if (!show) {
			boolean check = prefs.getBoolean("datalimitcheck", false);
			if (check) {
				int limit = prefs.getInt("datalimit", 0);
				if (limit > 0) {
					int cycleType = prefs.getInt("cycletype", 2);
					int mDay = prefs.getInt("startcycle", 1);
					checkCycle.GetCycle(cycleType, mDay, ctx);

					long inData = db.getInDataSumByDate(checkCycle.calStart
							.getTimeInMillis(), cal.getTimeInMillis());
					long outData = db.getOutDataSumByDate(checkCycle.calStart
							.getTimeInMillis(), cal.getTimeInMillis());

					long used = inData + outData;
					// used is divided by 1048576 (2^20) into whole units before the compare; e.g.
					// limit 1000 gives a threshold of 750, which is met once used reaches 750 ×
					// 1048576.
					if (used / 1048576L >= (long) (limit * 0.75)) {
						double percentage = used / 1048576.0 / limit * 100d;
						editor.putBoolean("datanotify", true);
						editor.putLong("datanotifytime", timeNow);
						editor.commit();
						// notify
						String title = ctx
								.getString(R.string.data_limit_warning);
						String percentText = nf
								.format(percentage);
						StringBuilder sb = new StringBuilder(percentText)
								.append(ctx
										.getString(R.string.data_nearly_exceeded));
						AlarmNotify(101, title, sb.toString());
					}
				}
			}
		}
	}

	/**
	 * Counts messages since the cycle start, leaving out numbers excluded with type 2, under the
	 * same one-day hold and 75% rule.
	 */
	private synchronized void CheckSMS(Calendar cal, CheckCycle checkCycle) {

		long timeNow = cal.getTimeInMillis();
		boolean show = sharedPrefs.getBoolean("smsnotify", false);

		if (show) {
			long time = sharedPrefs.getLong("smsnotifytime", -1);
			if (time > -1) {
				Calendar expiry = Calendar.getInstance();
				expiry.setTimeInMillis(time);
				expiry.add(Calendar.DATE, 1);
				time = expiry.getTimeInMillis();
				if (timeNow > time) {
					show = false;
					editor.putBoolean("smsnotify", show);
					editor.commit();
				}
			}
		}
		if (!show) {
			boolean check = prefs.getBoolean("smslimitcheck", false);
			if (check) {
				int limit = prefs.getInt("smslimit", 0);
				if (limit > 0) {
					// get exclusions
					List<String> nums = GetExcluded(2);

					int cycleType = prefs.getInt("cycletype", 2);
					int mDay = prefs.getInt("startcycle", 1);
					checkCycle.GetCycle(cycleType, mDay, ctx);

					int used;
					// As with calls, "unlimitedinsms", on by default, counts only outgoing
					// messages.
					if (prefs.getBoolean("unlimitedinsms", true)) {
						used = db.getOutSMSCountByExcluded(checkCycle.calStart
								.getTimeInMillis(), cal.getTimeInMillis(), nums);
					} else {
						int in = db.getInSMSCountByExcluded(checkCycle.calStart
								.getTimeInMillis(), cal.getTimeInMillis(), nums);
						int out = db.getOutSMSCountByExcluded(checkCycle.calStart
								.getTimeInMillis(), cal.getTimeInMillis(), nums);
						used = in + out;
					}

					// Integer threshold: limit 10 gives (int)7.5 = 7, so 7 messages warn, shown as
					// 70.00. The cast to double keeps the percentage from truncating.
					if (used >= (int) (limit * 0.75)) {
						double percentage = (double) used / limit
								* 100d;
						editor.putBoolean("smsnotify", true);
						editor.putLong("smsnotifytime", timeNow);
						editor.commit();
						// notify
						AlarmNotify(
								102,
								ctx.getString(R.string.sms_limit_warning),
								new StringBuilder(nf
										.format(percentage)).append(
										ctx
												.getString(R.string.sms_nearly_exceeded))
										.toString());
					}
				}
			}
		}
	}

	/**
	 * Starts DisplayNotification with the ID, title and message as extras; any failure is logged
	 * and swallowed, and the notify flag has already been committed by then.
	 */
	private void AlarmNotify(int id, String title, String message) {
		try {
			// Display an activity to user
			Intent intent = new Intent(getApplicationContext(),
					DisplayNotification.class);
			intent.putExtra("ID", id);
			intent.putExtra("title", title);
			intent.putExtra("message", message);
			// required to start an activity outside an activity
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// start the activity
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

}
