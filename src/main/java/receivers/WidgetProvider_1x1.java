/*
 * Draws the 1x1 app widget, which shows one total for the current cycle: call time, data volume or
 * SMS count. An AUTO_UPDATE broadcast makes onReceive read from default preferences which widget
 * id is assigned to each kind, then redraw every placed instance through updateAppWidget.
 * onEnabled starts the Widget1x1UpdateService action, onDisabled clears the haswidgets1x1 flag
 * that StartUpReceiver checks at boot, and onDeleted resets the stored id of each kind whose
 * widget the manager no longer reports. updateAppWidget takes the cycle bounds from CheckCycle,
 * sums totals from GetValues and formats them with FormatTime or FormatData.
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

public class WidgetProvider_1x1 extends AppWidgetProvider {

    private static final String TAG = "Call SMS Data";
    /**
     * Only intents with this action make onReceive redraw; the framework's own widget broadcasts
     * are left to the superclass.
     */
    public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE";
    /**
     * Copies of the stored per-kind widget ids, reloaded from preferences each time onReceive or
     * onDeleted uses them, so nothing depends on values from an earlier call.
     */
    private int callID, smsID, dataID;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Calling the superclass first keeps the framework's dispatch to onUpdate, onEnabled,
        // onDisabled and onDeleted working for system broadcasts.
        super.onReceive(context, intent);

        try {
            // A broadcast without an action makes getAction() return null; the resulting exception
            // is caught and logged below.
            if (intent.getAction().equals(ACTION_AUTO_UPDATE)) {
                ComponentName thisWidget = new ComponentName(context,
                        WidgetProvider_1x1.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                
                SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);

                // -1 is the unassigned value, the same one onDeleted writes back when a kind's
                // widget goes away.
                callID = preferences.getInt("widget1x1callid", -1);
                smsID = preferences.getInt("widget1x1smsid", -1);
                dataID = preferences.getInt("widget1x1dataid", -1);

                // Widget type: 0 = call, 1 = data, 2 = sms, -1 = unassigned
                for (int id : appWidgetIds) {
                    // If one id is stored under several keys, call wins over data and data over
                    // sms; an id stored under none keeps type -1.
                    int type = -1;
                    if (id == callID)
                        type = 0;
                    else if (id == dataID)
                        type = 1;
                    else if (id == smsID)
                        type = 2;

                    // updateAppWidget catches its own exceptions, so one failing instance does not
                    // stop the rest of the loop.
                    updateAppWidget(context, appWidgetManager, id, type);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Runs when the first instance of this provider is placed; it starts the same service action
     * StartUpReceiver starts at boot while haswidgets1x1 is true.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        System.out.println("in 1x1 widget enable");
        Intent startServiceIntent = new Intent();
        startServiceIntent.setAction("Widget1x1UpdateService");
        startServiceIntent.setPackage(context.getPackageName());
        context.startService(startServiceIntent);
    }

    /**
     * Runs when the last instance is removed; clearing haswidgets1x1 keeps StartUpReceiver from
     * starting Widget1x1UpdateService at the next boot, and commit() writes it before
     * super.onDisabled runs.
     */
    @Override
    public void onDisabled(Context context) {

        try {
            Log.v(TAG, "in 1x1 widget disable");
            SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("haswidgets1x1", false);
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
                    WidgetProvider_1x1.class);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            Log.v(TAG, "in 1x1 widget delete");
            // With no id array from the manager, all three kinds are reset to unassigned.
            if (appWidgetIds == null) {
                SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
                editor.putInt("widget1x1callid", -1);
                editor.putInt("widget1x1smsid", -1);
                editor.putInt("widget1x1dataid", -1);
                editor.commit();
            } else {
                // Each flag records whether that kind's stored id is still among the reported ids;
                // kinds left false are reset to -1. Example: call 12, sms 15, data -1 stored and
                // ids {12} reported sets only flagcall, so sms and data are written as -1.
                boolean flagcall = false, flagsms = false, flagdata = false;

                SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
                
                callID = PreferenceManager.getDefaultSharedPreferences(
                    context).getInt("widget1x1callid", -1);
                smsID = PreferenceManager.getDefaultSharedPreferences(
                    context).getInt("widget1x1smsid", -1);
                dataID = PreferenceManager.getDefaultSharedPreferences(
                    context).getInt("widget1x1dataid", -1);
                for (int id : appWidgetIds) {
                    // The else-if chain stops at the first matching key, and here sms is tested
                    // before data, unlike in onReceive.
                    if (id == callID)
                        flagcall = true;
                    else if (id == smsID)
                        flagsms = true;
                    else if (id == dataID)
                        flagdata = true;
                }
                if (!flagcall) {
                    editor.putInt("widget1x1callid", -1);
                }
                if (!flagsms) {
                    editor.putInt("widget1x1smsid", -1);
                }
                if (!flagdata) {
                    editor.putInt("widget1x1dataid", -1);
                }
                editor.commit();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new RemoteViews for one instance and pushes it to the manager; type 0, 1 or 2 picks
     * call, data or sms, and any other value fills neither text view. Exceptions are logged and
     * swallowed, so a failure skips the final updateAppWidget call for that instance.
     */
    public static void updateAppWidget(Context context,
        AppWidgetManager appWidgetManager, int appWidgetId, int type) {
        try {
            GetValues getValues = new GetValues(context);
            CheckCycle cycle = new CheckCycle();

            SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
            // Defaults 2 and 1 apply when these settings were never saved. GetCycle is called
            // before calStart and calEnd are read, and their millisecond times bound every total
            // below.
            int cycleType = preferences.getInt("cycletype", 2);
            int startDay = preferences.getInt("startcycle", 1);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout_1x1);

            cycle.GetCycle(cycleType, startDay, context);
            long startDate = cycle.calStart.getTimeInMillis();
            long endDate = cycle.calEnd.getTimeInMillis();

            switch (type) {
            case 0:
                long callDuration = 0;
                int pulseLimit = preferences.getInt("pulselimit", 0);
                boolean unlimitedIncall = preferences.getBoolean(
                    "unlimitedincall", true);

                // A limit counts as set only when positive, so both 0 and the default -1 fall
                // through to the plain duration getters.
                int callLimitMins = preferences.getInt("calllimit", -1);

                boolean callLimitSet = false;
                if (callLimitMins > 0)
                    callLimitSet = true;

                if (callLimitSet) {
                    // unlimitedincall defaults to true, so by default only the outgoing Exclude
                    // total with pulseLimit is shown; incoming time is added only when that flag
                    // is false.
                    if (!unlimitedIncall)
                        callDuration = getValues.InCallExclude(pulseLimit,
                            startDate, endDate);

                    callDuration += getValues.OutCallExclude(pulseLimit,
                        startDate, endDate);

                    // The total is in seconds as FormatTime reads it; the 1x1 shows only the sum,
                    // with no limit.
                    remoteViews.setTextViewText(R.id.txt_widget_1x1,
                        FormatTime(callDuration));

                } else {
                    callDuration = getValues.InCallDuration(startDate, endDate);
                    callDuration += getValues.OutCallDuration(startDate,
                        endDate);

                    remoteViews.setTextViewText(R.id.txt_widget_1x1,
                        FormatTime(callDuration));
                }
                remoteViews.setTextViewText(R.id.txt_widget_type_1x1,
                    context.getString(R.string.call));
                break;
            case 1:

                // Incoming plus outgoing data in bytes, which FormatData scales to B, KB, MB or
                // GB.
                long totalData = getValues.GetInData(startDate, endDate);
                totalData += getValues.GetOutData(startDate, endDate);

                remoteViews.setTextViewText(R.id.txt_widget_type_1x1,
                    context.getString(R.string.data));
                remoteViews.setTextViewText(R.id.txt_widget_1x1,
                    FormatData(totalData));
                break;
            case 2:
                long smsCount = 0;
                boolean unlimitedInSMS = preferences.getBoolean(
                    "unlimitedinsms", true);
                int smsLimit = preferences.getInt("smslimit", -1);
                boolean smsLimitSet = false;

                // Same rule as for calls: a positive smslimit selects the Exclude counts, and
                // incoming ones join only when unlimitedinsms is false.
                if (smsLimit > 0)
                    smsLimitSet = true;
                if (smsLimitSet) {
                    if (!unlimitedInSMS)
                        smsCount = getValues.GetInSMSExclude(startDate, endDate);

                    smsCount += getValues
                        .GetOutSMSExclude(startDate, endDate);

                    remoteViews.setTextViewText(R.id.txt_widget_1x1,
                        Long.toString(smsCount));
                } else {
                    smsCount = getValues.GetInSMSCount(startDate, endDate);
                    smsCount += getValues.GetOutSMSCount(startDate, endDate);
                    remoteViews.setTextViewText(R.id.txt_widget_1x1,
                        Long.toString(smsCount));
                }
                remoteViews.setTextViewText(R.id.txt_widget_type_1x1,
                    context.getString(R.string.sms));
                break;
            }

            // The extra ID is type + 100: 100 for call, 101 data, 102 sms and 99 for an unassigned
            // widget.
            Intent configIntent = new Intent(context, SplashScreenActivity.class);
            configIntent.putExtra("ID", type + 100);
            // The request code, four times the widget id plus the ID less 99 as in the 2x3, gives
            // each instance its own PendingIntent. FLAG_CANCEL_CURRENT replaces the earlier one
            // for the same code.
            PendingIntent intent = PendingIntent.getActivity(context,
                appWidgetId * 4 + type + 1, configIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Only the type label is made clickable, not the value text.
            remoteViews.setOnClickPendingIntent(R.id.txt_widget_type_1x1,
                intent);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Splits seconds into h, m and s, and from 24 hours on adds a day part and recomputes the hour
     * modulo 24. Example: 90061 gives hour 25, so 1d 1h 1m 1s; 3725 gives 1h 2m 5s.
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
     * Picks the largest binary unit the value strictly exceeds and prints two decimals with
     * grouping: 1536 gives 1.50 KB, 3145728 gives 3.00 MB, and exactly 1024 stays 1,024.00 B.
     */
    private static String FormatData(double dataval) {

        NumberFormat nf = new DecimalFormat("#,##0.00");
        if (dataval > (1024 * 1024 * 1024)) {
            return nf.format(dataval / 1073741824) + " GB";
        }
        if (dataval > (1024 * 1024)) {
            return nf.format(dataval / (1024 * 1024)) + " MB";
        }
        if (dataval > (1024)) {
            return nf.format(dataval / (1024)) + " KB";
        }
        return nf.format(dataval) + " B";
    }
}
