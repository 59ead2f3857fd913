/*
 * Drives a home-screen widget that shows call time, data volume and SMS count for the current
 * billing cycle, each with a progress bar measured against a limit read from the default shared
 * preferences. onEnabled records that a widget of this size exists and starts an update service by
 * action. An "AUTO_UPDATE" broadcast makes onReceive redraw every placed instance through
 * updateAppWidget. That method gets the cycle bounds from CheckCycle, queries GetValues for usage
 * within them, fills a RemoteViews and hands it to the AppWidgetManager. onDisabled clears the
 * flag when the platform reports the last instance gone.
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

public class WidgetProvider_2x3 extends AppWidgetProvider {

	private static final String TAG = "Call SMS Data";
	/**
	 * Action matched in onReceive to trigger a redraw; the 3x1 provider declares the same string.
	 */
	public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE"; 

	@Override
	public void onReceive(Context context, Intent intent) {
		// super runs first so the standard widget broadcasts still reach onEnabled, onDisabled,
		// onDeleted and onUpdate, and the AUTO_UPDATE check only adds the custom refresh.
		// Exceptions are logged and swallowed so a failed refresh does not crash the receiver.
		super.onReceive(context, intent);
		try {
			if (intent.getAction().equals(ACTION_AUTO_UPDATE)) {

				ComponentName thisWidget = new ComponentName(context, WidgetProvider_2x3.class);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				// Every placed instance of this provider is redrawn; an empty array means none is
				// placed and nothing happens.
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
		Log.v(TAG, "in widget 2x3 enable");
		
		/* Set Widget's Preferences */
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// commit writes synchronously, so the flag is stored before the service is started below.
		editor.putBoolean("haswidgets2x3", true);		
		editor.commit();

		/* Starting Update Service */
		Intent updateintent = new Intent();
		// The service is addressed by action only, and setPackage limits resolution to this app's
		// own package.
		updateintent.setAction("Widget2x3UpdateService");
		updateintent.setPackage(context.getPackageName());
		context.startService(updateintent);
	}

	@Override
	public void onDisabled(Context context) {
		try 
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			// Failures here are only logged so that super.onDisabled below still runs.
			editor.putBoolean("haswidgets2x3", false);		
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
			Log.v(TAG, "in widget 2x3 delete");
		}
		catch(Exception ex){
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}
	}	

	/**
	 * Builds the whole widget content for one id. Any exception is logged and skips the final
	 * updateAppWidget call, so the widget keeps its previous views.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		try 
		{
			/* Getting Required Information */			
			GetValues cv = new GetValues(context);
			CheckCycle checkcycle = new CheckCycle();
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults of cycle type 2 and start 1 apply when the user never set them; CheckCycle
			// interprets both.
			int cycletype = sharedPrefs.getInt("cycletype", 2);
			int startcycle = sharedPrefs.getInt("startcycle", 1);	

			/* Start UI Update */
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_2x3);	
			/* Cycle */
			checkcycle.GetCycle(cycletype, startcycle, context);
			// GetCycle fills calStart, calEnd and range, and these millisecond bounds limit every
			// usage query below.
			long startdate = checkcycle.calStart.getTimeInMillis();
			long enddate = checkcycle.calEnd.getTimeInMillis();			
			// The label drops everything up to the first colon and the character after it, so
			// "Cycle: abc" shows "abc"; without a colon indexOf gives -1 and the text starts at
			// index 1.
			updateViews.setTextViewText(R.id.txt_cycle_widget_2x3, checkcycle.range.substring(checkcycle.range.indexOf(":") + 2));

			/* Call */
			int p = sharedPrefs.getInt("pulselimit", 0);
			long c = 0;
			boolean unlimitedcalls = sharedPrefs.getBoolean("unlimitedincall", true);
			// The stored limit is in minutes, with -1 or 0 meaning no limit; it is turned into
			// seconds, e.g. 100 becomes 6000, to match the call durations.
			int calllimit = sharedPrefs.getInt("calllimit", -1);
			boolean calllimit_exist = false;
			if (calllimit > 0)
			{
				calllimit = calllimit * 60; //seconds
				calllimit_exist = true;
			}
			// With a limit the Exclude queries run with the pulse value p, and incoming calls
			// count only when unlimitedincall is false; otherwise c stays 0.
			if (calllimit_exist)
			{
				if (!unlimitedcalls)
				{
					c = cv.InCallExclude(p, startdate, enddate);
				}
				long d = cv.OutCallExclude(p, startdate, enddate);
				long sum = c + d;	
				// The bar is capped at full: with a limit of 6000 s and 7200 s used, progress is
				// set to 6000.
				if (sum < calllimit)
				{												
					updateViews.setProgressBar(R.id.progresswidget_call_2x3, calllimit, (int)sum, false);
				}
				else
				{
					updateViews.setProgressBar(R.id.progresswidget_call_2x3, calllimit, calllimit, false);
				}
				updateViews.setTextViewText(R.id.txt_call_widget_2x3, FormatTime(sum));
			}
			else
			{					
				// Without a limit, incoming and outgoing durations are both summed for the text,
				// and a max of 0 leaves the bar empty.
				c = cv.InCallDuration(startdate, enddate);
				long d = cv.OutCallDuration(startdate, enddate);
				updateViews.setTextViewText(R.id.txt_call_widget_2x3, FormatTime(c + d));
				updateViews.setProgressBar(R.id.progresswidget_call_2x3, 0, 0, false);
			}

			/* Data */
			int datalimit = sharedPrefs.getInt("datalimit", -1);
			boolean datalimit_exist = false;
			if (datalimit > 0)
			{
				datalimit_exist = true;
			}
			long d1 = cv.GetInData(startdate, enddate);
			long d2 = cv.GetOutData(startdate, enddate);
			long sumdata = d1 + d2;
			if (datalimit_exist)
			{				
				// Above 1 MiB the bar counts whole megabytes, e.g. 5,500,000 bytes gives 5 of
				// datalimit. At or below 1 MiB it counts bytes against the limit in bytes, clamped
				// to Integer.MAX_VALUE so a limit over 2047 MB does not overflow the int.
				if (sumdata > 1048576)
				{
					long converted = sumdata/1048576;
					if ((int)converted < datalimit)
					{
						updateViews.setProgressBar(R.id.progresswidget_data_2x3, datalimit, (int)(sumdata/1048576), false);
					}
					else
					{
						updateViews.setProgressBar(R.id.progresswidget_data_2x3, datalimit, datalimit, false);
					}
				}
				else
				{
					updateViews.setProgressBar(R.id.progresswidget_data_2x3, (int) Math.min(1048576L * datalimit, Integer.MAX_VALUE), (int)sumdata, false);
				}
			}
			else
			{
				updateViews.setProgressBar(R.id.progresswidget_data_2x3, 0, 0, false);
			}
			// The text always shows the full byte total scaled by FormatData, whether or not a
			// limit is set.
			updateViews.setTextViewText(R.id.txt_data_widget_2x3, FormatData(sumdata));

			/* SMS */
			long s = 0;
			boolean unlimitedsms = sharedPrefs.getBoolean("unlimitedinsms", true);
			int smslimit = sharedPrefs.getInt("smslimit", -1);
			boolean smslimit_exist = false;
			if (smslimit > 0)
			{
				smslimit_exist = true;
			}
			// SMS follows the call logic: with a count limit the Exclude counts are used, incoming
			// only when unlimitedinsms is false, and the bar is capped at smslimit.
			if (smslimit_exist)
			{
				if (!unlimitedsms)
				{
					s = cv.GetInSMSExclude(startdate, enddate);
				}
				long w = cv.GetOutSMSExclude(startdate, enddate);
				long sums = s + w;		
				if (sums < smslimit)
				{	
					updateViews.setProgressBar(R.id.progresswidget_sms_2x3, smslimit, (int)sums, false);
				}
				else
				{
					updateViews.setProgressBar(R.id.progresswidget_sms_2x3, smslimit, smslimit, false);
				}
				updateViews.setTextViewText(R.id.txt_sms_widget_2x3, Long.toString(sums));
			}
			else
			{
				// Without a limit, plain incoming and outgoing counts are summed and the bar is
				// emptied.
				s = cv.GetInSMSCount(startdate, enddate);
				long w = cv.GetOutSMSCount(startdate, enddate);
				updateViews.setTextViewText(R.id.txt_sms_widget_2x3, Long.toString(s + w));
				updateViews.setProgressBar(R.id.progresswidget_sms_2x3, 0, 0, false);
			}
			
			/* Screen on click */
			Intent startAppcycle = new Intent(context, SplashScreenActivity.class);
			startAppcycle.putExtra("ID", 99);
			// Each click target gets its own request code across the app's widgets, four times the
			// widget id plus its ID less 99 (0 to 3). The four intents differ only in extras, which
			// do not make PendingIntents distinct, so equal codes would make them share one.
			PendingIntent cyclebutton = PendingIntent.getActivity(context, appWidgetId * 4, startAppcycle, PendingIntent.FLAG_CANCEL_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.txt_cycle_widget_2x3, cyclebutton);
			
			Intent startAppcall = new Intent(context, SplashScreenActivity.class);
			startAppcall.putExtra("ID", 100);
			PendingIntent callbutton = PendingIntent.getActivity(context, appWidgetId * 4 + 1, startAppcall, PendingIntent.FLAG_CANCEL_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.img_call_widget_2x3, callbutton);
			
			Intent startAppdata = new Intent(context, SplashScreenActivity.class);
			startAppdata.putExtra("ID", 101);
			PendingIntent databutton = PendingIntent.getActivity(context, appWidgetId * 4 + 2, startAppdata, PendingIntent.FLAG_CANCEL_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.img_data_widget_2x3, databutton);
			
			Intent startAppsms = new Intent(context, SplashScreenActivity.class);
			startAppsms.putExtra("ID", 102);
			PendingIntent smsbutton = PendingIntent.getActivity(context, appWidgetId * 4 + 3, startAppsms, PendingIntent.FLAG_CANCEL_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.img_sms_widget_2x3, smsbutton);
			
			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}
		catch(Exception ex){
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Splits seconds into hours, minutes and seconds, adding days from 24 hours on. 3725 gives "1h
	 * 2m 5s"; 90061 gives 25 hours, so d is 1 and hr becomes 1: "1d 1h 1m 1s".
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
	 * Picks the largest binary unit the value strictly exceeds and prints two decimals with
	 * grouping in the default locale. 1536 gives "1.50 KB", while exactly 1024 stays "1,024.00 B".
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
