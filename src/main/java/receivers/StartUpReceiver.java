/*
 * At boot, starts the app's background services by action name: four always, and each widget
 * update service only when its haswidgets preference flag is true.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StartUpReceiver extends BroadcastReceiver {
    public StartUpReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast is ignored; an intent with no action makes getAction() return null,
        // so this comparison would throw.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent startServiceIntent = new Intent();
            startServiceIntent.setAction("MobileTracker");
            // Pinning the package limits this action-only intent to services of this app.
            startServiceIntent.setPackage(context.getPackageName());
            context.startService(startServiceIntent);
            // A new Intent is built for each service so every startService call carries its own
            // action.
            startServiceIntent = new Intent();
            startServiceIntent.setAction("UpdateService");
            startServiceIntent.setPackage(context.getPackageName());
            context.startService(startServiceIntent);
            startServiceIntent = new Intent();
            startServiceIntent.setAction("TempDataUpdateService");
            startServiceIntent.setPackage(context.getPackageName());
            context.startService(startServiceIntent);
            startServiceIntent = new Intent();
            startServiceIntent.setAction("CheckNotificationService");
            startServiceIntent.setPackage(context.getPackageName());
            context.startService(startServiceIntent);
            // The flags default to false, so a widget kind never marked as placed gets no update
            // service; the 1x1 and 2x1 providers set their flag back to false in onDisabled when
            // their last instance is removed.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPrefs.getBoolean("haswidgets2x1", false)) {
                startServiceIntent = new Intent();
                startServiceIntent.setAction("Widget2x1UpdateService");
                startServiceIntent.setPackage(context.getPackageName());
                context.startService(startServiceIntent);
            }
            if (sharedPrefs.getBoolean("haswidgets2x3", false)) {
                startServiceIntent = new Intent();
                startServiceIntent.setAction("Widget2x3UpdateService");
                startServiceIntent.setPackage(context.getPackageName());
                context.startService(startServiceIntent);
            }
            if (sharedPrefs.getBoolean("haswidgets1x1", false)) {
                startServiceIntent = new Intent();
                startServiceIntent.setAction("Widget1x1UpdateService");
                startServiceIntent.setPackage(context.getPackageName());
                context.startService(startServiceIntent);
            }

            if (sharedPrefs.getBoolean("haswidgets3x1", false)) {
                startServiceIntent = new Intent();
                startServiceIntent.setAction("Widget3x1UpdateService");
                startServiceIntent.setPackage(context.getPackageName());
                context.startService(startServiceIntent);
            }
        }
    }
}
