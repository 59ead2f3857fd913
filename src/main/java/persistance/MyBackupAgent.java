/*
 * Backs up the SharedPreferences file BackupPreferences through Android's backup service,
 * registering its helper under key prefs when created.
 */
package persistance;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper {
	
	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferencesBackupHelper settings = new SharedPreferencesBackupHelper(this, "BackupPreferences");
		addHelper("prefs", settings);
	}

}
