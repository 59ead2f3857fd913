/*
 * Drives a one-row widget that shows only text totals of call time, data volume and SMS count for
 * the current billing cycle, using the same preferences and usage queries as the 2x3 provider but
 * with no progress bars or cycle label. onEnabled sets "haswidgets3x1" and starts an update
 * service by action. An AUTO_UPDATE broadcast redraws each placed instance through
 * updateAppWidget, which reads the cycle bounds from CheckCycle, queries GetValues and pushes a
 * RemoteViews to the AppWidgetManager. onDisabled clears the flag again.
 */
package receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.selvotia.usagemonitor.R;

import getters.CheckCycle;
import getters.GetValues;

import gui.SplashScreenActivity;

import java.text.DecimalFormat;

public class WidgetProvider_3x1 extends AppWidgetProvider {

	private static final String TAG = "Call SMS Data";
	/**
	 * Same action string as the 2x3 provider; onReceive matches it to redraw.
	 */
	public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE"; 

	@Override
	public void onReceive(Context context, Intent intent) {
		// super runs first so the standard lifecycle callbacks still fire, and exceptions in the
		// custom refresh are logged instead of crashing the receiver.
		super.onReceive(context, intent);
		try {
			if (intent.getAction().equals(ACTION_AUTO_UPDATE)) {
				
				ComponentName thisWidget = new ComponentName(context, WidgetProvider_3x1.class);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				// Each placed instance is redrawn; with no instances the loop does nothing.
				int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
				for (int widgetId : allWidgetIds) {
					updateAppWidget(context, appWidgetManager, widgetId);
				}
			} 
		}
		catch(Exception ex){
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.v(TAG, "in widget 3x1 enable");		
		
		/* Set Widget's Preferences */
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("haswidgets3x1", true);		
		// commit stores the flag synchronously before the update service starts.
		editor.commit();
		
		/* Starting Update Service */
		Intent updateintent = new Intent();
		updateintent.setAction("Widget3x1UpdateService");
		// setPackage restricts the action-addressed service intent to this app's package.
		updateintent.setPackage(context.getPackageName());
		context.startService(updateintent);
  }

	@Override 
	public void onDisabled(Context context) {		
		try 
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			// Errors are only logged so super.onDisabled still runs.
			editor.putBoolean("haswidgets3x1", false);		
			editor.commit();
		}
		catch(Exception ex){
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}
				
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		try {
			Log.v(TAG, "in widget 3x1 delete");
		}
		catch(Exception ex){
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Builds the text-only content for one widget id. Any exception is logged and skips the final
	 * updateAppWidget call, leaving the previous views in place.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		try 
		{
			/* Getting Required Information */			
			GetValues cv = new GetValues(context);
			CheckCycle checkcycle = new CheckCycle();
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			int cycletype = sharedPrefs.getInt("cycletype", 2);
			int startcycle = sharedPrefs.getInt("startcycle", 1);
			
			/* Start UI Update */
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_3x1);			

			/* Cycle */
			checkcycle.GetCycle(cycletype, startcycle, context);
			// Millisecond cycle bounds that limit every usage query below.
			long startdate = checkcycle.calStart.getTimeInMillis();
			long enddate = checkcycle.calEnd.getTimeInMillis();
						
			/* Call */
			int p = sharedPrefs.getInt("pulselimit", 0);
			long c = 0;
			boolean unlimitedcalls = sharedPrefs.getBoolean("unlimitedincall", true);
			int calllimit = sharedPrefs.getInt("calllimit", -1);
			boolean calllimit_exist = false;
			if (calllimit > 0)
			{
				calllimit = calllimit * 60; //seconds	
				calllimit_exist = true;
			}
			// Here the limit only decides which queries run: with a limit, the Exclude queries
			// with pulse p, incoming only when unlimitedincall is false; without one, the plain
			// durations of both directions.
			if (calllimit_exist)
			{
				if (!unlimitedcalls)
				{
					c = cv.InCallExclude(p, startdate, enddate);
				}
				long d = cv.OutCallExclude(p, startdate, enddate);
				long sum = c + d;
				updateViews.setTextViewText(R.id.txt_call_widget_3x1, FormatTime(sum));
			}
			else
			{	
				c = cv.InCallDuration(startdate, enddate);
				long d = cv.OutCallDuration(startdate, enddate);
				updateViews.setTextViewText(R.id.txt_call_widget_3x1, FormatTime(c + d));
			}
			
			/* Data */
			int datalimit = sharedPrefs.getInt("datalimit", -1);
			boolean datalimit_exist = false;
			if (datalimit > 0)
			{
				datalimit_exist = true;
			}
			// The data text is the incoming plus outgoing byte total for the cycle, scaled by
			// FormatData regardless of any limit.
			long d1 = cv.GetInData(startdate, enddate);
			long d2 = cv.GetOutData(startdate, enddate);
			long sumdata = d1 + d2;
			updateViews.setTextViewText(R.id.txt_data_widget_3x1, FormatData(sumdata));
			
			/* SMS */ 
			long s = 0;
			boolean unlimitedsms = sharedPrefs.getBoolean("unlimitedinsms", true);
			int smslimit = sharedPrefs.getInt("smslimit", -1);
			boolean smslimit_exist = false;
			if (smslimit > 0)
			{
				smslimit_exist = true;
			}
			// With an SMS limit the Exclude counts are used, incoming only when unlimitedinsms is
			// false; otherwise the plain counts of both directions.
			if (smslimit_exist)
			{
				if (!unlimitedsms)
				{
					s = cv.GetInSMSExclude(startdate, enddate);
				}
				long w = cv.GetOutSMSExclude(startdate, enddate);
				long sums = s + w;			
				updateViews.setTextViewText(R.id.txt_sms_widget_3x1, Long.toString(sums));
			}
			else
			{
				s = cv.GetInSMSCount(startdate, enddate);
				long w = cv.GetOutSMSCount(startdate, enddate);
				updateViews.setTextViewText(R.id.txt_sms_widget_3x1, Long.toString(s + w));
			}
			
			/* Screen on click */
			Intent startAppcall = new Intent(context, SplashScreenActivity.class);
			startAppcall.putExtra("ID", 100);
			// Request codes follow the 2x3 scheme, four times the widget id plus the ID less 99 (1
			// to 3). This keeps the three intents, which differ only in extras, as separate
			// PendingIntents.
			PendingIntent callbutton = PendingIntent.getActivity(context, appWidgetId * 4 + 1, startAppcall, PendingIntent.FLAG_CANCEL_CURRENT);
			// The click is bound to the type label view of each row rather than to an image.
			updateViews.setOnClickPendingIntent(R.id.txt_call_widget_type_3x1, callbutton);
			
			Intent startAppdata = new Intent(context, SplashScreenActivity.class);
			startAppdata.putExtra("ID", 101);
			PendingIntent databutton = PendingIntent.getActivity(context, appWidgetId * 4 + 2, startAppdata, PendingIntent.FLAG_CANCEL_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.txt_data_widget_type_3x1, databutton);
			
			Intent startAppsms = new Intent(context, SplashScreenActivity.class);
			startAppsms.putExtra("ID", 102);
			PendingIntent smsbutton = PendingIntent.getActivity(context, appWidgetId * 4 + 3, startAppsms, PendingIntent.FLAG_CANCEL_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.txt_sms_widget_type_3x1, smsbutton);
			
			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}	
		catch(Exception ex){
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Splits seconds into h, m and s, adding days at 24 hours or more: 45 gives "0h 0m 45s", 86400
	 * gives "1d 0h 0m 0s".
	 */
	private static String FormatTime(long time) 
	{
		String format;
		int sec = (int)time % 60;
		int min = (int)(time/60 % 60);		
		int hr = (int)(time/3600);
		if (hr >= 24)
		{
			int d = hr/24;
			hr = (int)(time/3600 % 24);
			format = d + "d " + hr + "h " + min + "m " + sec + "s";
		}
		else
		{
			format = hr + "h " + min + "m " + sec + "s";
		}
		
		return format;
	}

	/**
	 * Uses the largest binary unit the value strictly exceeds, with two decimals and
	 * default-locale grouping: 1073741825 bytes gives "1.00 GB", while exactly 1048576 stays
	 * "1,024.00 KB".
	 */
	private static String FormatData(double num) 
	{
				DecimalFormat df = new DecimalFormat("#,##0.00");
				if (num > 1073741824)
				{
					return df.format(num/1073741824) + " GB";
				}
				else if (num > 1048576) 
				{
					return df.format(num/1048576) + " MB";
				}
				else if (num > 1024) 
				{
					return df.format(num/1024) + " KB";
				}
				else 
				{
					return df.format(num) + " B";
				}
	}
}
