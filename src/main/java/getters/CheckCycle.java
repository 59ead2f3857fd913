package getters;

import android.content.Context;

import com.selvotia.usagemonitor.R;

import gui.MainActivity;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Builds date ranges for usage stats. GetCycle fills calStart, calEnd and range for the billing
 * cycle. The other methods fill cal as the start, cal1 as the end, and the heading strings. ctx
 * must be set by GetCycle before any method that reads strings.
 */
public class CheckCycle {
	
	private Context ctx;
	public Calendar cal, cal1, calStart, calEnd;
	public int cycleType;
	public String head, graphHead, range;
	/*
	 * Reminder:
	 * Calendar months start from 0 (January)
	 */
	
	private void SetCycle(int CycleType, int mDay) {
		// cycleType 0 is a single day, 1 is seven days and 2 is monthly. mDay is the start day of
		// the month, used by types 1 and 2.
		cycleType = CycleType;
		//range string
		calStart = Calendar.getInstance();
		calEnd = Calendar.getInstance(); 
		int today = calStart.get(Calendar.DAY_OF_MONTH);
		//check to see what cycle to show
		switch (CycleType) {
		// Both ends stay on today.
		case 0:
			//set the range string
			range = ctx.getString(R.string.billing_cycle) + ": " + getMonthFromInt(calStart.get(Calendar.MONTH)) + " " + calStart.get(Calendar.DAY_OF_MONTH) + " - " + getMonthFromInt(calEnd.get(Calendar.MONTH)) + " " + calEnd.get(Calendar.DAY_OF_MONTH);
			break;
		case 1:
			// Seven days starting on mDay. For example, with today the 20th and mDay 15, the cycle
			// runs from the 15th to the 21st.
			//check to see if start date will be this month or last
			if (today >= mDay) {//start cycle this month
				//get start date
				calStart.set(Calendar.DAY_OF_MONTH, mDay);
				//get end date
				calEnd.set(Calendar.DAY_OF_MONTH, mDay);
			} else {//start cycle last month
				//get start date
				calStart.add(Calendar.MONTH, -1);
				calStart.set(Calendar.DAY_OF_MONTH, mDay);
				//get end date
				calEnd.add(Calendar.MONTH, -1);
				calEnd.set(Calendar.DAY_OF_MONTH, mDay);
			}
			//set the end date
			calEnd.add(Calendar.DAY_OF_MONTH, 6);
			//set the range string
			range = ctx.getString(R.string.billing_cycle) + ": " + getMonthFromInt(calStart.get(Calendar.MONTH)) + " " + calStart.get(Calendar.DAY_OF_MONTH) + " - " + getMonthFromInt(calEnd.get(Calendar.MONTH)) + " " + calEnd.get(Calendar.DAY_OF_MONTH);
			break;
		// Monthly from mDay to the day before the next mDay. For example, on 20 March with mDay 15
		// it runs from 15 March to 14 April. An mDay of 1 or less follows the calendar month.
		case 2:
			//check to see if cycle starts after the first of the month
			if (mDay > 1) {
				//check to see if month cycle starts this month
				if (mDay <= calStart.get(Calendar.DAY_OF_MONTH)) {//start cycle this month
					//add one month
					calEnd.add(Calendar.MONTH, 1);
					//get start date
					if (mDay >= calStart.getActualMaximum(Calendar.DAY_OF_MONTH)) {
						calStart.set(Calendar.DAY_OF_MONTH, calStart.getActualMaximum(Calendar.DAY_OF_MONTH));
						//get end date
						if (calEnd.getActualMaximum(Calendar.DAY_OF_MONTH) >= mDay) {
							calEnd.set(Calendar.DAY_OF_MONTH, mDay);
						} else {
							calEnd.set(Calendar.DAY_OF_MONTH, calEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
						}
					} else {
						calStart.set(Calendar.DAY_OF_MONTH, mDay);
						//get end date
						calEnd.set(Calendar.DAY_OF_MONTH, mDay);
					}
					//set the end date
					calEnd.add(Calendar.DAY_OF_MONTH, -1);//one day in the past because we don't include the start date
					//set the range string
					range = ctx.getString(R.string.billing_cycle) + ": " + getMonthFromInt(calStart.get(Calendar.MONTH)) + " " + calStart.get(Calendar.DAY_OF_MONTH) + " - " + getMonthFromInt(calEnd.get(Calendar.MONTH)) + " " + calEnd.get(Calendar.DAY_OF_MONTH);
				} else {// start cycle last month
					//go back one month
					calStart.add(Calendar.MONTH, -1);
					//get start date
					if (mDay >= calStart.getActualMaximum(Calendar.DAY_OF_MONTH)) {
						// An mDay past the end of the earlier month starts the cycle on that
						// month's last day. For example, mDay 31 with February as the earlier
						// month starts on February 28 or 29.
						calStart.set(Calendar.DAY_OF_MONTH, calStart.getActualMaximum(Calendar.DAY_OF_MONTH));
						//get end date
						if (calEnd.getActualMaximum(Calendar.DAY_OF_MONTH) >= mDay) {
							calEnd.set(Calendar.DAY_OF_MONTH, mDay);
						} else {
							calEnd.set(Calendar.DAY_OF_MONTH, calEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
						}
					} else {
						//get end date
						calEnd.set(Calendar.DAY_OF_MONTH, mDay);
						calStart.set(Calendar.DAY_OF_MONTH, mDay);
					}
					//set the end date
					calEnd.add(Calendar.DAY_OF_MONTH, -1);//one day in the past because we don't include the start date
					//set the range string
					range = ctx.getString(R.string.billing_cycle) + ": " + getMonthFromInt(calStart.get(Calendar.MONTH)) + " " + calStart.get(Calendar.DAY_OF_MONTH) + " - " + getMonthFromInt(calEnd.get(Calendar.MONTH)) + " " + calEnd.get(Calendar.DAY_OF_MONTH);
				}
			} else { //cycle follows the calendar month
				//get start date
				calStart.set(Calendar.DAY_OF_MONTH, 1);
				//get end date
				calEnd.set(Calendar.DAY_OF_MONTH, calEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
				//set the range string
				range = ctx.getString(R.string.billing_cycle) + ": " + getMonthFromInt(calStart.get(Calendar.MONTH)) + " " + calStart.get(Calendar.DAY_OF_MONTH) + " - " + getMonthFromInt(calEnd.get(Calendar.MONTH)) + " " + calEnd.get(Calendar.DAY_OF_MONTH);
			}
			break;
		}
		// Start is snapped to 00:00:00.000 and end to 23:59:59.999 so both end days count in full.
		calStart.set(Calendar.HOUR_OF_DAY, 0);
		calStart.set(Calendar.MINUTE, 0);
		calStart.set(Calendar.SECOND, 0);
		calStart.set(Calendar.MILLISECOND, 0);
		calEnd.set(Calendar.HOUR_OF_DAY, 23);
		calEnd.set(Calendar.MINUTE, 59);
		calEnd.set(Calendar.SECOND, 59);
		calEnd.set(Calendar.MILLISECOND, 999);
	}
	
	/**
	 * Must run before any other method, since it sets ctx and the cycle that LastCycle and
	 * DaysRemaining use.
	 */
	public void GetCycle(int CycleType, int mDay, Context c) {
		ctx = c;
		SetCycle(CycleType, mDay);
	}
	//Overloaded GetCycle that also sets the headings
	public void GetCycle(int CycleType, int mDay, String tabname, Context c) {
		ctx = c;
		SetCycle(CycleType, mDay);
		head = tabname + " Used This Cycle";
		graphHead = "This Cycle";
	}
	
	/**
	 * For types 1 and 2, cal and cal1 are the same objects as calStart and calEnd, so the shift
	 * moves them too. Each call shifts back one more period. Type 0 uses fresh calendars for
	 * yesterday.
	 */
	public void LastCycle(String tabname) {
		cal = calStart;
		cal1 = calEnd;
		switch (cycleType) {
		case 0:
			cal = Calendar.getInstance();
			cal1 = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH,-1);
			cal1.add(Calendar.DAY_OF_MONTH,-1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal1.set(Calendar.HOUR_OF_DAY, 23);
			cal1.set(Calendar.MINUTE, 59);
			cal1.set(Calendar.SECOND, 59);
			cal1.set(Calendar.MILLISECOND, 999);
			break;
		case 1:
			cal.add(Calendar.DAY_OF_MONTH, -7);
			cal1.add(Calendar.DAY_OF_MONTH, -7);
			break;
		case 2:
			// Calendar.add clamps the day to the target month. For example, 31 March minus one
			// month gives 28 or 29 February.
			cal.add(Calendar.MONTH, -1);
			cal1.add(Calendar.MONTH, -1);
			break;
		}
		head = tabname + " " + ctx.getString(R.string.used) + " " + ctx.getString(R.string.previous_cycle);
		graphHead = ctx.getString(R.string.previous_cycle);
	}
	
	/**
	 * Only cal is set here. cal1 keeps whatever an earlier call left.
	 */
	public void Today(String tabname) {
		//Calendar
		cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		//
		head = tabname + " " + ctx.getString(R.string.used) + " " + ctx.getString(R.string.today);
		graphHead = ctx.getString(R.string.today);
	}
	
	public void Yesterday(String tabname) {
		//Calendar
		cal = Calendar.getInstance();
		cal1 = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH,-1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		cal1.add(Calendar.DAY_OF_MONTH,-1);
		cal1.set(Calendar.HOUR_OF_DAY,23);
		cal1.set(Calendar.MINUTE,59);
		cal1.set(Calendar.SECOND,59);
		cal1.set(Calendar.MILLISECOND,999);
		//
		head = tabname + " " + ctx.getString(R.string.used) + " " + ctx.getString(R.string.yesterday);
		graphHead = ctx.getString(R.string.yesterday);
	}
	
	/**
	 * Starts at midnight seven days ago. cal1 is not truncated, so the range ends at the current
	 * moment.
	 */
	public void Week(String tabname) {
		//calendar
		cal = Calendar.getInstance();
		cal1 = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH,-7);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		//span
		head = tabname + " " + ctx.getString(R.string.used_for) + " " + getMonthFromInt(cal.get(Calendar.MONTH)) + " " + cal.get(Calendar.DAY_OF_MONTH) + " - " + getMonthFromInt(cal1.get(Calendar.MONTH)) + " " + cal1.get(Calendar.DAY_OF_MONTH);
		graphHead = ctx.getString(R.string.one_week);
	}
	
	public void TwoWeeks(String tabname) {
		//calendar
		cal = Calendar.getInstance();
		cal1 = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH,-14);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		//span
		head = tabname + " " + ctx.getString(R.string.used_for) + " " + getMonthFromInt(cal.get(Calendar.MONTH)) + " " + cal.get(Calendar.DAY_OF_MONTH) + " - " + getMonthFromInt(cal1.get(Calendar.MONTH)) + " " + cal1.get(Calendar.DAY_OF_MONTH);
		graphHead = ctx.getString(R.string.two_weeks);
		
	}
	
	public void PreviousMonth(String tabname) {
		//calendar
		cal = Calendar.getInstance();
		cal1 = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		// lastDay is read after cal moved back, so cal1 ends on that month's last day. For
		// example, in March the range is 1 February to 28 or 29 February.
		int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		cal1.add(Calendar.MONTH, -1);
		cal1.set(Calendar.DAY_OF_MONTH,lastDay);
		cal1.set(Calendar.HOUR_OF_DAY,23);
		cal1.set(Calendar.MINUTE,59);
		cal1.set(Calendar.SECOND,59);
		cal1.set(Calendar.MILLISECOND,999);
		//
		head = tabname + " " + ctx.getString(R.string.for_) + " " + getMonthFromInt(cal.get(Calendar.MONTH));
		graphHead = getMonthFromInt(cal.get(Calendar.MONTH));
	}
	
	public void CurrentMonth(String tabname) {
		//calendar
		cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		//
		head = tabname + " " + ctx.getString(R.string.for_) + " " + getMonthFromInt(cal.get(Calendar.MONTH));
		graphHead = getMonthFromInt(cal.get(Calendar.MONTH));
	}
	
	public void CustomDate(String tabname) {
		//calendar
		cal = Calendar.getInstance();
		cal1 = Calendar.getInstance();
		// Both values are epoch milliseconds used as they are, with no snapping to midnight.
		cal.setTimeInMillis(MainActivity.startDate);
		cal1.setTimeInMillis(MainActivity.endDate);
		//span
		head = tabname + " " + ctx.getString(R.string.used_for) + " " + getMonthFromInt(cal.get(Calendar.MONTH)) + " " + cal.get(Calendar.DAY_OF_MONTH) + " - " + getMonthFromInt(cal1.get(Calendar.MONTH)) + " " + cal1.get(Calendar.DAY_OF_MONTH);
		graphHead = ctx.getString(R.string.custom_date);
	}
	
	public String DaysRemaining() {
		//start calendar
		cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		// Counts whole days from today's midnight to calEnd, so GetCycle must have run first. For
		// example, on 20 March with the end at 14 April 23:59:59.999 it returns "25". This call
		// also overwrites cal.
		return Integer.toString(Days.daysBetween(new DateTime(cal.getTimeInMillis()), new DateTime(calEnd.getTimeInMillis())).getDays());
	}
	
	private String getMonthFromInt(int iMonth) {
        String month = "invalid";
        DateFormatSymbols dfs = new DateFormatSymbols();

        String[] months = dfs.getMonths();

        // Accepts Calendar.MONTH values 0-11 and returns default-locale month names. Anything else
        // returns "invalid".
        if (iMonth >= Calendar.JANUARY && iMonth <= Calendar.DECEMBER) {

                month = months[iMonth];

        }
        return month;
	}
	
	/**
	 * After this, methods that read strings fail until GetCycle sets ctx again.
	 */
	public void onDestroy() { ctx = null; }
}
