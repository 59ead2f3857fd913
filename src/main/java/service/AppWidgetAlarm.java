/*
 * Schedules and cancels a repeating wall-clock alarm that broadcasts the AUTO_UPDATE action to
 * refresh the widget. startAlarm reads the interval in milliseconds from the widgetupdate
 * preference, and stopAlarm builds a matching pending intent to cancel it.
 */
package service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class AppWidgetAlarm {

	private Context mContext;
	private final int ALARM_ID = 0;
	private int frequency;
	
	   public AppWidgetAlarm(Context context) {
	       this.mContext = context;
	   }

	   public void startAlarm() {
		   // The default of 180000 ms is three minutes; a zero or negative value schedules nothing
		   // and leaves any earlier alarm running.
		   frequency = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("widgetupdate", 180000);
		   System.out.println("Update frequency: " + frequency);
		   if(frequency>0)
		   {
		      /* Schedule a repeating alarm that
		       * updates the widget.  */
			  Calendar calendar = Calendar.getInstance();
			  // The first alarm fires one interval from now; RTC does not wake a sleeping device,
			  // so alarms due during sleep are delivered on wake.
			  calendar.add(Calendar.MILLISECOND, frequency);
		      Intent alarmIntent = new Intent("AUTO_UPDATE");
		      // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this action and
		      // request code.
		      PendingIntent pending = PendingIntent.
		            getBroadcast(mContext, ALARM_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		      AlarmManager alarms = (AlarmManager)mContext.
		            getSystemService(Context.ALARM_SERVICE);
		      alarms.setRepeating(AlarmManager.RTC,
		    		  calendar.getTimeInMillis(),
		    		  frequency,
		            pending);
		   }
	   }

	public void stopAlarm() {
	      // Cancel matches on the action and request code ALARM_ID, so both must stay equal to those in
	      // startAlarm.
	      Intent alarmIntent = new Intent("AUTO_UPDATE");
	      PendingIntent pending = PendingIntent.
	            getBroadcast(mContext, ALARM_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	      AlarmManager alarms = (AlarmManager)mContext.
	            getSystemService(Context.ALARM_SERVICE);
	      alarms.cancel(pending);
	   }
 }
