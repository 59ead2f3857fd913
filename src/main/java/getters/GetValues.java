/*
 * Serves the readings database to the rest of the app through synchronized query and delete
 * methods for call durations, SMS counts, data totals and per-UID traffic. The call queries that
 * honour exclusions read the nights and weekends switches from default shared preferences on every
 * call. For each switch that is on, they build a start/end Calendar pair, and they pass the pairs
 * (null when off) to the readings adapter together with the excluded numbers. Exclusion lists are
 * keyed by type 1 for calls and 2 for SMS, and the same types are cleared when call or SMS
 * readings are deleted. After onDestroy, every method reaches a null database field.
 */
package getters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import database.ExclusionsDBAdapter;
import database.ReadingsDBAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Methods are synchronized on the instance, so callers sharing one GetValues never run two queries
 * or deletions on its adapter at once.
 */
public class GetValues {
	/**
	 * Needed to create a fresh ExclusionsDBAdapter for each exclusion lookup and each deletion
	 * that clears exclusions.
	 */
	private Context ctx;
	/**
	 * Readings adapter created in the constructor. No method in this class opens or closes it;
	 * each query just calls through.
	 */
	private ReadingsDBAdapter db;
	private SharedPreferences prefs;
	/**
	 * Log tag used when the call exclusion queries swallow an exception.
	 */
	private static final String TAG="MobileTracker";
	public GetValues(Context ctx) {
		this.ctx=ctx;
		prefs=PreferenceManager.getDefaultSharedPreferences(ctx);
		db=new ReadingsDBAdapter(ctx);
	}

	/**
	 * Call this only once the object is finished with: it drops the references so the context can
	 * be released, and every query or delete method afterward reaches a null db.
	 */
	public void onDestroy() {
		db=null;
		prefs=null;
		ctx=null;
	}
	/**
	 * Collects the tel column of every exclusion row of the given type: 1 for calls and 2 for SMS,
	 * as used in this class. With no rows it returns null rather than an empty list, and that null
	 * is what the readings adapter then receives.
	 */
	private List<String> GetExcluded(int type) {
		ExclusionsDBAdapter auxdb=new ExclusionsDBAdapter(ctx);
		auxdb.open();
		Cursor cur=auxdb.getNumbers(type);
		List<String> ret=null;
		if (cur.moveToFirst()) {
			ret=new ArrayList<String>();
			do {
				int pos=cur.getColumnIndexOrThrow("tel");
				ret.add(cur.getString(pos));
			}
			while (cur.moveToNext());
		}
		// The cursor and the adapter are both closed here, before the list is returned, so the
		// caller gets only plain strings.
		cur.close();
		auxdb.close();
		return ret;
	}

	/********************************************************CALL**********************************************************************/
	/**
	 * Get total duration of incoming call period
	 */
	public synchronized long InCallDuration(long start, long timeNow) {
		return db.getInCallSumByDate(start, timeNow);
	}
	/**
	 * Get total duration of all outgoing calls
	 */
	public synchronized long OutCallDuration(long start, long timeNow) {
		return db.getOutCallSumByDate(start, timeNow);
	}
	/**
	 * Get total duration of all calls with specific name
	 */
	public synchronized long CallDurationByName(String name,long date1,long date2) {
		return db.getCallDurationByName(name,date1,date2);
	}
	/**
	 * Get total duration of all calls with specific number
	 */
	public synchronized long CallDurationByNumber(String number,long date1,long date2) {
		return db.getCallDurationByNumber(number,date1,date2);
	}
	/**
	 * Get total duration of all calls (excluded contacts) with specific number
	 */
	public synchronized long CallDurationByNumberExclude(int pulse,String number,long date1,long date2,boolean isUnlimited) {
		// Returns 0 if anything throws, whether reading preferences or running the query; the
		// exception is only logged. Unlike the other call exclusion queries, this one loads no
		// exclusion list and passes just the one number.
		long dur=0;
		try {
			Calendar calNStart = null;
			Calendar calNEnd = null;
			Calendar calWStart = null;
			Calendar calWEnd = null;
			boolean isNights = prefs.getBoolean("nightscheck", false);
			boolean isWeekends = prefs.getBoolean("weekendscheck", false);
			// With the defaults, the night window runs from 21:00 to 06:00, so the end falls
			// before the start on the same date. The pair stays null when nightscheck is off.
			if (isNights) {
				calNStart = Calendar.getInstance();
				calNEnd = Calendar.getInstance();
				// Only hour and minute are set, so the date, seconds and milliseconds come from
				// the current moment.
				calNStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("nightsstarthour", 21));
				calNStart.set(Calendar.MINUTE, prefs.getInt("nightsstartmin",0));
				calNEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("nightsendhour", 6));
				calNEnd.set(Calendar.MINUTE, prefs.getInt("nightsendmin", 0));
			}
			// The weekend window uses its own keys but the same defaults, 21:00 and 06:00, and is
			// built the same way from the current date; it stays null when weekendscheck is off.
			if (isWeekends) {
				calWStart = Calendar.getInstance();
				calWEnd = Calendar.getInstance();
				calWStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("weekendsstarthour", 21));
				calWStart.set(Calendar.MINUTE, prefs.getInt("weekendsstartmin",0));
				calWEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("weekendsendhour", 6));
				calWEnd.set(Calendar.MINUTE, prefs.getInt("weekendsendmin", 0));
			}
			// Example: with both switches off, all four calendars are null and only the number,
			// range, pulse and unlimited flag shape the result.
			dur=db.getCallDurationByNumberExcluded(pulse,date1, date2, isUnlimited, number, calNStart, calNEnd, calWStart, calWEnd);
		}
		catch (Exception ex) {Log.e(TAG,ex.toString());}
		return dur;
	}
	/**
	 * Get all calls info
	 */
	public synchronized Cursor AllCalls(long start, long timeNow) {
		return db.getAllCallsByDate(start, timeNow);
	}
	/**
	 * Get all calls info (excluded contacts)
	 */
	public synchronized Cursor AllCallsExclude(long start, long timeNow, boolean unlimited) {
		// Returns null if building the exclusion list, the windows or the query throws, so callers
		// must handle a null Cursor. On success the Cursor is returned open and the caller owns
		// closing it.
		try {
			// Type 1 loads the numbers excluded from call totals; this is null when none are
			// stored.
			List<String> nums=GetExcluded(1);
			Calendar calNStart = null;
			Calendar calNEnd = null;
			Calendar calWStart = null;
			Calendar calWEnd = null;
			boolean isNights = prefs.getBoolean("nightscheck", false);
			boolean isWeekends = prefs.getBoolean("weekendscheck", false);
			if (isNights) {
				calNStart = Calendar.getInstance();
				calNEnd = Calendar.getInstance();
				calNStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("nightsstarthour", 21));
				calNStart.set(Calendar.MINUTE, prefs.getInt("nightsstartmin",0));
				calNEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("nightsendhour", 6));
				calNEnd.set(Calendar.MINUTE, prefs.getInt("nightsendmin", 0));
			}
			if (isWeekends) {
				calWStart = Calendar.getInstance();
				calWEnd = Calendar.getInstance();
				calWStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("weekendsstarthour", 21));
				calWStart.set(Calendar.MINUTE, prefs.getInt("weekendsstartmin",0));
				calWEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("weekendsendhour", 6));
				calWEnd.set(Calendar.MINUTE, prefs.getInt("weekendsendmin", 0));
			}
			// The exclusion list and the four calendars are passed in the same order used by the
			// other exclusion queries in this class.
			return db.getAllCallsByExcluded(start, timeNow, unlimited, nums, calNStart, calNEnd, calWStart, calWEnd);
		}
		catch (Exception ex) {Log.e(TAG,ex.toString());}
		return null;
	}

	/**
	 * Same exclusion and window setup as AllCallsExclude. pulse goes to the adapter unchanged, and
	 * any exception gives 0 instead of propagating.
	 */
	public synchronized long InCallExclude(int pulse,long start, long timeNow) {
		long in=0;
		try {
			List<String> nums=GetExcluded(1);
			Calendar calNStart = null;
			Calendar calNEnd = null;
			Calendar calWStart = null;
			Calendar calWEnd = null;
			boolean isNights = prefs.getBoolean("nightscheck", false);
			boolean isWeekends = prefs.getBoolean("weekendscheck", false);
			if (isNights) {
				calNStart = Calendar.getInstance();
				calNEnd = Calendar.getInstance();
				calNStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("nightsstarthour", 21));
				calNStart.set(Calendar.MINUTE, prefs.getInt("nightsstartmin",0));
				calNEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("nightsendhour", 6));
				calNEnd.set(Calendar.MINUTE, prefs.getInt("nightsendmin", 0));
			}
			if (isWeekends) {
				calWStart = Calendar.getInstance();
				calWEnd = Calendar.getInstance();
				calWStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("weekendsstarthour", 21));
				calWStart.set(Calendar.MINUTE, prefs.getInt("weekendsstartmin",0));
				calWEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("weekendsendhour", 6));
				calWEnd.set(Calendar.MINUTE, prefs.getInt("weekendsendmin", 0));
			}
			in=db.getInCallSumByExcluded(pulse,start, timeNow, nums, calNStart, calNEnd, calWStart, calWEnd);
		}
		catch (Exception ex) {Log.e(TAG,ex.toString());}
		return in;
	}

	/**
	 * Outgoing counterpart of InCallExclude, with the same setup and the same 0 on failure.
	 */
	public synchronized long OutCallExclude(int pulse,long start, long timeNow) {
		long out=0;
		try {
			List<String> nums=GetExcluded(1);
			Calendar calNStart = null;
			Calendar calNEnd = null;
			Calendar calWStart = null;
			Calendar calWEnd = null;
			boolean isNights = prefs.getBoolean("nightscheck", false);
			boolean isWeekends = prefs.getBoolean("weekendscheck", false);
			if (isNights) {
				calNStart = Calendar.getInstance();
				calNEnd = Calendar.getInstance();
				calNStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("nightsstarthour", 21));
				calNStart.set(Calendar.MINUTE, prefs.getInt("nightsstartmin",0));
				calNEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("nightsendhour", 6));
				calNEnd.set(Calendar.MINUTE, prefs.getInt("nightsendmin", 0));
			}
			if (isWeekends) {
				calWStart = Calendar.getInstance();
				calWEnd = Calendar.getInstance();
				calWStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("weekendsstarthour", 21));
				calWStart.set(Calendar.MINUTE, prefs.getInt("weekendsstartmin",0));
				calWEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("weekendsendhour", 6));
				calWEnd.set(Calendar.MINUTE, prefs.getInt("weekendsendmin", 0));
			}
			out=db.getOutCallSumByExcluded(pulse,start, timeNow, nums, calNStart, calNEnd, calWStart, calWEnd);
		}
		catch (Exception ex) {Log.e(TAG,ex.toString());}
		return out;
	}

	/**
	 * Takes the date as separate day, month and year values, which are passed unchanged to the
	 * adapter along with the call exclusions and windows. Any exception yields 0.
	 */
	public synchronized long CallExcludeByDate(int pulse,long day, long month, long year) {
		long total=0;
		try {
			List<String> nums=GetExcluded(1);
			Calendar calNStart = null;
			Calendar calNEnd = null;
			Calendar calWStart = null;
			Calendar calWEnd = null;
			boolean isNights = prefs.getBoolean("nightscheck", false);
			boolean isWeekends = prefs.getBoolean("weekendscheck", false);
			if (isNights) {
				calNStart = Calendar.getInstance();
				calNEnd = Calendar.getInstance();
				calNStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("nightsstarthour", 21));
				calNStart.set(Calendar.MINUTE, prefs.getInt("nightsstartmin",0));
				calNEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("nightsendhour", 6));
				calNEnd.set(Calendar.MINUTE, prefs.getInt("nightsendmin", 0));
			}
			if (isWeekends) {
				calWStart = Calendar.getInstance();
				calWEnd = Calendar.getInstance();
				calWStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("weekendsstarthour", 21));
				calWStart.set(Calendar.MINUTE, prefs.getInt("weekendsstartmin",0));
				calWEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("weekendsendhour", 6));
				calWEnd.set(Calendar.MINUTE, prefs.getInt("weekendsendmin", 0));
			}
			total=db.getCallSumByExcludedByDate(pulse, day, month, year, nums, calNStart, calNEnd, calWStart, calWEnd);
		}
		catch (Exception ex) {Log.e(TAG,ex.toString());}
		return total;
	}

	/**
	 * Same as CallExcludeByDate, but delegates to the outgoing-only sum; it also returns 0 on
	 * failure.
	 */
	public synchronized long OutCallExcludeByDate(int pulse,long day, long month, long year) {
		long out=0;
		try {
			List<String> nums=GetExcluded(1);
			Calendar calNStart = null;
			Calendar calNEnd = null;
			Calendar calWStart = null;
			Calendar calWEnd = null;
			boolean isNights = prefs.getBoolean("nightscheck", false);
			boolean isWeekends = prefs.getBoolean("weekendscheck", false);
			if (isNights) {
				calNStart = Calendar.getInstance();
				calNEnd = Calendar.getInstance();
				calNStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("nightsstarthour", 21));
				calNStart.set(Calendar.MINUTE, prefs.getInt("nightsstartmin",0));
				calNEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("nightsendhour", 6));
				calNEnd.set(Calendar.MINUTE, prefs.getInt("nightsendmin", 0));
			}
			if (isWeekends) {
				calWStart = Calendar.getInstance();
				calWEnd = Calendar.getInstance();
				calWStart.set(Calendar.HOUR_OF_DAY, prefs.getInt("weekendsstarthour", 21));
				calWStart.set(Calendar.MINUTE, prefs.getInt("weekendsstartmin",0));
				calWEnd.set(Calendar.HOUR_OF_DAY, prefs.getInt("weekendsendhour", 6));
				calWEnd.set(Calendar.MINUTE, prefs.getInt("weekendsendmin", 0));
			}
			out=db.getOutCallSumByExcludedByDate(pulse, day, month, year, nums, calNStart, calNEnd, calWStart, calWEnd);
		}
		catch (Exception ex) {Log.e(TAG,ex.toString());}
		return out;
	}



	/**
	 * Deletes all readings about calls
	 */
	public synchronized boolean deleteAllCalls() {
		
		boolean ok = true;
		// The adapter is created before the try, so a failure in its constructor propagates to the
		// caller instead of returning false.
		ExclusionsDBAdapter auxdb=new ExclusionsDBAdapter(ctx); 
		try {
			auxdb.open();
			// Readings are deleted first. If this throws, the type 1 exclusions are kept and false
			// is returned; close in finally still runs even if open failed.
			db.deleteAllCalls();
			auxdb.deleteNumbersByType(1);

		} catch (Exception ex) {
			ok = false;
			ex.printStackTrace();
		}
		finally {
			auxdb.close();
		}
		return ok;
	}
	/**********************************************************DATA*******************************************************************/
	public synchronized long GetInData(long start, long timeNow) {
		return db.getInDataSumByDate(start, timeNow);
	}
	/**
	 * Get total outgoing data of period
	 */
	public synchronized long GetOutData(long start, long timeNow) {
		return db.getOutDataSumByDate(start, timeNow);
	}

	public synchronized long GetData(long day, long month, long year) {
		return db.getDataSumByDate(day, month, year);
	}

	/**
	 * Deletes all readings about data
	 */
	public synchronized  boolean deleteAllData() {
		boolean ok = true;
		try {
			db.deleteAllData();
			// UID readings are deleted after the data readings, so a failure in the first leaves
			// the UID rows in place and returns false. No exclusion list is tied to data.
			db.deleteAllUID();
		} catch (Exception ex) {
			ok = false;
			ex.printStackTrace();
		}
		return ok;
	}

	/***********************************************************SMS*********************************************************************/

	/**
	 * Get total received SMS of period
	 */
	public synchronized int GetInSMSCount(long start, long timeNow) {
		return db.getInSMSCountByDate(start, timeNow);
	}
	/**
	 * Get total sent SMS of period
	 */
	public synchronized int GetOutSMSCount(long start, long timeNow) {
		return db.getOutSMSCountByDate(start, timeNow);
	}
	/**
	 * Get count of all SMS with specific name
	 */
	public synchronized int SMSCountByName(String name,long date1,long date2) {
		return db.getSMSCountByName(name,date1,date2);
	}
	/**
	 * Get count of all SMS with specific number
	 */
	public synchronized int SMSCountByNumber(String number,long date1,long date2) {
		return db.getSMSCountByNumber(number,date1, date2);
	}
	/**
	 * Get count of all SMS (excluded contacts) with specific number
	 */
	public synchronized int SMSCountByNumberExclude(String number,long start,long timeNow,boolean isUnlimited) {
		// Unlike the other SMS exclusion queries, this one loads no exclusion list and builds no
		// windows; the number and range go straight to the adapter.
		return db.getSMSCountByNumberExcluded(number,start,timeNow,isUnlimited);
	}
	/**
	 * Get all SMS info
	 */
	public synchronized Cursor AllSMS(long start, long timeNow) {
		return db.getAllSMSByDate(start, timeNow);
	}
	/**
	 * Get all SMS info (excluded contacts)
	 */
	public synchronized Cursor GetAllSMSExclude(long start, long timeNow,boolean unlimited) {
		// Type 2 loads SMS exclusions. Unlike the call variants, the SMS queries build no night or
		// weekend windows and do not catch exceptions, so failures reach the caller.
		List<String> nums=GetExcluded(2);
		return db.getAllSMSByExcluded(start,timeNow,unlimited, nums);
	}
	/**
	 * Get total received SMS of period but excluded contacts
	 */
	public synchronized int GetInSMSExclude(long start, long timeNow) {
		List<String> nums=GetExcluded(2);
		return db.getInSMSCountByExcluded(start, timeNow, nums);
	}
	/**
	 * Get total sent SMS of period but excluded contacts
	 */
	public synchronized int GetOutSMSExclude(long start, long timeNow) {
		List<String> nums=GetExcluded(2);
		return db.getOutSMSCountByExcluded(start, timeNow, nums);
	}

	/**
	 * Get total SMS of a date but excluded contacts
	 */
	public synchronized int GetSMSExcludeByDate(long day, long month, long year) {
		List<String> nums=GetExcluded(2);
		return db.getSMSCountByExcludedByDate(day, month, year, nums);
	}
	/**
	 * Get total sent SMS of a date but excluded contacts
	 */
	public synchronized int GetOutSMSExcludeByDate(long day, long month, long year) {
		List<String> nums=GetExcluded(2);
		return db.getOutSMSCountByExcludedByDate(day, month, year, nums);
	}
	
	/**
	 * Deletes all readings about SMS
	 */
	public synchronized boolean deleteAllSMS() {
		
		boolean ok = true;
		ExclusionsDBAdapter auxdb=new ExclusionsDBAdapter(ctx); 
		try {
			auxdb.open();
			// Mirrors deleteAllCalls with type 2: if deleting SMS readings throws, the SMS
			// exclusions stay and false is returned.
			db.deleteAllSMS();
			auxdb.deleteNumbersByType(2);

		} catch (Exception ex) {
			ok = false;
			ex.printStackTrace();
		}
		finally {
			auxdb.close();
		}
		return ok;
	}

	/***********************************************************UID**********************************************************************/
	public synchronized Cursor GetAllUID(long start, long timeNow) {
		// The Cursor is returned open; the caller must close it.
		return db.getAllUIDDataByDate(start, timeNow);
	}
	
	public synchronized long GetUIDData(int uid, long start, long timeNow) {
		// Sums traffic for a single UID over the range; this reads stored readings, not the live
		// counters in DataStats.
		return db.getUIDDataSumByDate(uid, start, timeNow);
	}

	public synchronized String GetAppName(int uid) {
		return db.getAppNameByUID(uid);
	}

	public synchronized String GetPackageName(int uid) {
		return db.getPackageByUID(uid);
	}
	
	/*****************************************************ALL***********************************************************************/
	
	/**
	 * Deletes all readings about usage
	 */
	public synchronized boolean deleteAllUsage() {
	
		// All three deletions share one try in the order calls, data, SMS. A failure stops the
		// later steps while the earlier ones stay done, unlike calling the three single delete
		// methods, where each runs on its own.
		boolean ok = true;
		ExclusionsDBAdapter auxdb=new ExclusionsDBAdapter(ctx); 
		try {
			auxdb.open();
			//Calls
			db.deleteAllCalls();
			auxdb.deleteNumbersByType(1);
			//Data
			db.deleteAllData();
			db.deleteAllUID();
			//SMS
			db.deleteAllSMS();
			auxdb.deleteNumbersByType(2);
		} catch (Exception ex) {
			ok = false;
			ex.printStackTrace();
		}
		finally {
			// The exclusions adapter is closed whether or not a deletion failed; the readings
			// adapter is left as it was.
			auxdb.close();
		}
		return ok;
	}

}
