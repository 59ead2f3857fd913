/*
 * Draws the 2x1 app widget: one total for the current cycle (call time, data volume or SMS count)
 * with an icon, the cycle range text and a progress bar against the limit in preferences.
 * Broadcast handling matches WidgetProvider_1x1 but uses the 2x1 preference keys and service
 * action: AUTO_UPDATE redraws every instance by the kind assigned to its id, onEnabled starts
 * Widget2x1UpdateService, onDisabled clears haswidgets2x1, and onDeleted resets kinds whose widget
 * is no longer reported. updateAppWidget builds each view, and FormatTime and FormatData render
 * the totals.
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
import java.text.NumberFormat;

public class WidgetProvider_2x1 extends AppWidgetProvider {

	private static final String TAG = "Call SMS Data";
	public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE";
	/**
	 * Reloaded from the widget2x1 keys on each onReceive and onDeleted call; -1 means unassigned.
	 */
	private int callID, smsID, dataID;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Superclass first, so the framework's onUpdate, onEnabled, onDisabled and onDeleted
		// dispatch still runs.
		super.onReceive(context, intent);

		try {
			// An intent with no action makes getAction() return null, and the exception is logged
			// by the catch below.
			if (intent.getAction().equals(ACTION_AUTO_UPDATE)) {
				ComponentName thisWidget = new ComponentName(context,
						WidgetProvider_2x1.class);
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(context);

				callID = preferences.getInt("widget2x1callid", -1);
				smsID = preferences.getInt("widget2x1smsid", -1);
				dataID = preferences.getInt("widget2x1dataid", -1);

				// Widget type: 0 = call, 1 = data, 2 = sms, -1 = unassigned
				for (int id : appWidgetIds) {
					// Precedence is call, then data, then sms; an id under no key keeps -1 and its
					// widget shows only the cycle text.
					int type = -1;
					if (id == callID)
						type = 0;
					else if (id == dataID)
						type = 1;
					else if (id == smsID)
						type = 2;

					updateAppWidget(context, appWidgetManager, id, type);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}

	}

	/**
	 * Runs when the first 2x1 instance is placed and starts the service action StartUpReceiver
	 * also starts at boot while haswidgets2x1 is true.
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.v(TAG, "in 2x1 widget enable");
		Intent startServiceIntent = new Intent();
		startServiceIntent.setAction("Widget2x1UpdateService");
		startServiceIntent.setPackage(context.getPackageName());
		context.startService(startServiceIntent);
	}

	/**
	 * Runs when the last instance is removed; clearing haswidgets2x1 keeps StartUpReceiver from
	 * starting Widget2x1UpdateService at the next boot.
	 */
	@Override
	public void onDisabled(Context context) {

		try {
			Log.v(TAG, "in 2x1 widget disable");
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("haswidgets2x1", false);
			editor.commit();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}

		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetId) {
		super.onDeleted(context, appWidgetId);
		try {
			ComponentName thisWidget = new ComponentName(context,
					WidgetProvider_2x1.class);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			Log.v(TAG, "in 2x1 widget delete");
			if (appWidgetIds == null) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						context).edit();
				editor.putInt("widget2x1callid", -1);
				editor.putInt("widget2x1smsid", -1);
				editor.putInt("widget2x1dataid", -1);
				editor.commit();
			} else {
				// A kind whose stored id is not among the reported ids is reset to -1: with call
				// 8, sms -1 and data 9 stored and ids {9} reported, only flagdata is set, so the
				// call and sms keys are written as -1.
				boolean flagcall = false, flagsms = false, flagdata = false;

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						context).edit();

				callID = PreferenceManager.getDefaultSharedPreferences(
						context).getInt("widget2x1callid", -1);
				smsID = PreferenceManager.getDefaultSharedPreferences(
						context).getInt("widget2x1smsid", -1);
				dataID = PreferenceManager.getDefaultSharedPreferences(
						context).getInt("widget2x1dataid", -1);
				for (int id : appWidgetIds) {
					if (id == callID)
						flagcall = true;
					else if (id == smsID)
						flagsms = true;
					else if (id == dataID)
						flagdata = true;
				}
				if (!flagcall) {
					editor.putInt("widget2x1callid", -1);
				}
				if (!flagsms) {
					editor.putInt("widget2x1smsid", -1);
				}
				if (!flagdata) {
					editor.putInt("widget2x1dataid", -1);
				}
				editor.commit();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Same flow as the 1x1 version plus a progress bar: with a positive limit the bar's maximum is
	 * the limit and its progress is the total clamped to it; otherwise the bar gets maximum 0 and
	 * progress 0.
	 */
	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, int type) {

		try {
			GetValues getValues = new GetValues(context);
			CheckCycle cycle = new CheckCycle();

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			int cycleType = preferences.getInt("cycletype", 2);
			int startDay = preferences.getInt("startcycle", 1);

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout_2x1);

			cycle.GetCycle(cycleType, startDay, context);
			long startDate = cycle.calStart.getTimeInMillis();
			long endDate = cycle.calEnd.getTimeInMillis();
			// Shows the cycle range text from two characters past its first colon, so Label: X
			// shows X; with no colon indexOf gives -1 and only the first character is dropped.
			remoteViews.setTextViewText(R.id.txt_cycle_widget_2x1,
					cycle.range.substring(cycle.range.indexOf(":") + 2));
			switch (type) {
			case 0:
				long callDuration = 0;
				int pulseLimit = preferences.getInt("pulselimit", 0);
				boolean unlimitedIncall = preferences.getBoolean(
						"unlimitedincall", true);

				// The limit is stored in minutes and scaled to seconds to match callDuration;
				// callLimitMins alone decides whether a limit is set.
				int callLimit = preferences.getInt("calllimit", -1) * 60;
				int callLimitMins = preferences.getInt("calllimit", -1);

				boolean callLimitSet = false;
				if (callLimitMins > 0)
					callLimitSet = true;

				if (callLimitSet) {
					// Incoming time is counted only when unlimitedincall, default true, is false.
					if (!unlimitedIncall)
						callDuration = getValues.InCallExclude(pulseLimit,
								startDate, endDate);

					callDuration += getValues.OutCallExclude(pulseLimit,
							startDate, endDate);

					// Clamped at the limit: with calllimit 100 the maximum is 6000, so 4500 s
					// shows 4500 and 7200 s shows a full bar at 6000.
					if (callDuration < callLimit) {
						remoteViews.setProgressBar(R.id.progresswidget_2x1,
								callLimit, (int) callDuration, false);
					} else {
						remoteViews.setProgressBar(R.id.progresswidget_2x1,
								callLimit, callLimit, false);
					}

					remoteViews.setTextViewText(R.id.txt_widget_2x1,
							FormatTime(callDuration));
				} else {
					callDuration = getValues
							.InCallDuration(startDate, endDate);
					callDuration += getValues.OutCallDuration(startDate,
							endDate);
					remoteViews.setTextViewText(R.id.txt_widget_2x1,
							FormatTime(callDuration));
					remoteViews.setProgressBar(R.id.progresswidget_2x1, 0, 0,
							false);
				}
				remoteViews.setImageViewResource(R.id.img_widget_2x1,
						R.drawable.call_light);
				break;
			case 1:
				int dataLimitMB = preferences.getInt("datalimit", -1);
				boolean dataLimitSet = false;
				if (dataLimitMB > 0)
					dataLimitSet = true;

				long totalData = getValues.GetInData(startDate, endDate);
				totalData += getValues.GetOutData(startDate, endDate);

				if (dataLimitSet) {
					// Above 1 MiB the bar counts whole MiB against dataLimitMB, clamped at the
					// limit; at or below 1 MiB it counts bytes against the limit in bytes, since
					// whole MiB would still be 0. Example: limit 500 and 307200 bytes used gives
					// maximum 524288000 and progress 307200.
					if (totalData > (1024 * 1024)) {
						if ((int) (totalData / (1024 * 1024)) < dataLimitMB)
							remoteViews.setProgressBar(R.id.progresswidget_2x1,
									dataLimitMB,
									(int) (totalData / (1024 * 1024)), false);
						else
							remoteViews.setProgressBar(R.id.progresswidget_2x1,
									dataLimitMB, dataLimitMB, false);
					}

					else {
						// The long product is capped at Integer.MAX_VALUE before the cast: a 3000
						// MB limit gives 3145728000, too large for an int, so the maximum becomes
						// 2147483647.
						remoteViews.setProgressBar(R.id.progresswidget_2x1,
								(int) Math.min(dataLimitMB * 1024L * 1024, Integer.MAX_VALUE), (int) totalData,
								false);
					}
				} else {
					remoteViews.setProgressBar(R.id.progresswidget_2x1, 0, 0,
							false);
				}

				remoteViews.setImageViewResource(R.id.img_widget_2x1,
						R.drawable.data_light);
				remoteViews
						.setTextViewText(R.id.txt_widget_2x1, FormatData(totalData));
				break;
			case 2:
				long smsCount = 0;
				boolean unlimitedInSMS = preferences.getBoolean(
						"unlimitedinsms", true);
				int smsLimit = preferences.getInt("smslimit", -1);
				boolean smsLimitSet = false;

				if (smsLimit > 0)
					smsLimitSet = true;

				if (smsLimitSet) {
					if (!unlimitedInSMS)
						smsCount = getValues.GetInSMSExclude(startDate, endDate);

					smsCount += getValues.GetOutSMSExclude(startDate, endDate);
					// Counts are clamped the same way, so 120 messages against a limit of 100 show
					// a full bar at 100.
					if (smsCount < smsLimit)
						remoteViews.setProgressBar(R.id.progresswidget_2x1,
								smsLimit, (int) smsCount, false);
					else
						remoteViews.setProgressBar(R.id.progresswidget_2x1,
								smsLimit, smsLimit, false);
					remoteViews.setTextViewText(R.id.txt_widget_2x1,
							Long.toString(smsCount));
				} else {
					smsCount = getValues.GetInSMSCount(startDate, endDate);
					smsCount += getValues.GetOutSMSCount(startDate, endDate);

					remoteViews.setTextViewText(R.id.txt_widget_2x1,
							Long.toString(smsCount));
					remoteViews.setProgressBar(R.id.progresswidget_2x1, 0, 0,
							false);
				}

				remoteViews.setImageViewResource(R.id.img_widget_2x1,
						R.drawable.sms_light);
				break;
			}

			Intent configIntent = new Intent(context, SplashScreenActivity.class);
			configIntent.putExtra("ID", type + 100);
			// Request code 4 × id + type + 1 gives each instance four slots, 0 for unassigned up
			// to 3 for sms: id 7 showing sms uses 31.
			PendingIntent intent = PendingIntent.getActivity(context,
					appWidgetId * 4 + type + 1, configIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			// Here the icon, not a text, takes the click.
			remoteViews.setOnClickPendingIntent(R.id.img_widget_2x1, intent);

			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Same splitting as in WidgetProvider_1x1: 3725 seconds give 1h 2m 5s and 90061 give 1d 1h 1m
	 * 1s.
	 */
	private static String FormatTime(long secs) {
		int second = (int) secs % 60;
		int minute = (int) (secs / 60 % 60);
		int hour = (int) (secs / 3600);
		String result = null;

		if (hour >= 24) {
			int day = hour / 24;
			hour = (int) (secs / 3600 % 24);
			result = day + "d " + hour + "h " + minute + "m "
					+ second + "s";
		} else
			result = hour + "h " + minute + "m " + second + "s";

		return result;
	}

	/**
	 * Strictly-greater thresholds in powers of 1024 with two decimals: 1536 gives 1.50 KB.
	 */
	private static String FormatData(double dataval) {

		NumberFormat nf = new DecimalFormat("#,##0.00");
		if (dataval > (1024 * 1024 * 1024))
			return nf.format(dataval / 1073741824) + " GB";
		if (dataval > (1024 * 1024))
			return nf.format(dataval / (1024 * 1024)) + " MB";
		if (dataval > (1024))
			return nf.format(dataval / (1024)) + " KB";
		return nf.format(dataval) + " B";
	}

}
