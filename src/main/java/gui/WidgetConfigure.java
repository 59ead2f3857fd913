package gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.selvotia.usagemonitor.R;

import receivers.WidgetProvider_1x1;
import receivers.WidgetProvider_2x1;

/**
 * Configure step of the 1x1 and 2x1 widgets: asks whether the new widget shows calls, data or
 * SMS and stores its id under that kind's key for its size.
 */
public class WidgetConfigure extends Activity {

	// Same order as the providers' types: 0 call, 1 data, 2 sms.
	private static final String[] KINDS = { "callid", "dataid", "smsid" };
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Backing out leaves this result, so the host drops the widget and nothing is stored.
		setResult(RESULT_CANCELED);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		final AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// The id is bound to its provider before this step runs, so the 2x1 id list tells the size.
		boolean found = false;
		for (int id : manager.getAppWidgetIds(new ComponentName(this, WidgetProvider_2x1.class)))
			if (id == widgetId)
				found = true;
		final boolean is2x1 = found;
		final String size = is2x1 ? "2x1" : "1x1";

		String[] items = { getString(R.string.call), getString(R.string.data), getString(R.string.sms) };
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.widget_configuration))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						SharedPreferences.Editor editor = PreferenceManager
								.getDefaultSharedPreferences(WidgetConfigure.this).edit();
						editor.putInt("widget" + size + KINDS[which], widgetId);
						editor.putBoolean("haswidgets" + size, true);
						editor.commit();

						Intent startServiceIntent = new Intent();
						startServiceIntent.setAction("Widget" + size + "UpdateService");
						startServiceIntent.setPackage(getPackageName());
						startService(startServiceIntent);

						if (is2x1)
							WidgetProvider_2x1.updateAppWidget(WidgetConfigure.this, manager, widgetId, which);
						else
							WidgetProvider_1x1.updateAppWidget(WidgetConfigure.this, manager, widgetId, which);

						Intent result = new Intent();
						result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
						setResult(RESULT_OK, result);
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						finish();
					}
				})
				.create();
		dialog.show();
	}
}
