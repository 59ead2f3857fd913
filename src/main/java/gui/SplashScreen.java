package gui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvotia.usagemonitor.R;

import database.ReadingsDBAdapter;
import service.MobileTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * On the first start imports the phone's calls and messages (or restores a saved file) behind a
 * SplashTaskFragment, then opens MainActivity on the page tabID names.
 */
public class SplashScreen extends Fragment {

	public static int tabID;
	private boolean done = false;

	public interface Callbacks {
		void onTaskFinished();
	}

	/** A fragment placed in a layout must give a view: a blank screen behind the task dialog. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("imported", false)) goOn();
		// a retained task from before a rotation goes on by itself
		else if (getFragmentManager().findFragmentByTag("task") == null) {
			boolean saved = GetData.backupFile().exists();
			SplashTaskFragment task = new SplashTaskFragment();
			task.setTask(new GetData());
			task.setTargetFragment(this, 0);
			task.setContext(getActivity().getApplicationContext(), GetData.FIRST_START, true, true, saved, saved, true, true);
			task.show(getFragmentManager(), "task");
		}
	}

	/** SplashTaskFragment reports the end of the task, or the dismissal of its dialog before it. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		goOn();
	}

	private void goOn() {
		if (done || getActivity() == null) return;
		done = true;
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.putExtra("page", tabID <= 0 ? 0 : tabID - 99);
		startActivity(intent);
		((Callbacks) getActivity()).onTaskFinished();
	}

	/**
	 * FIRST_START: restores the saved file when asked (a damaged one is left out whole), then
	 * records the phone's calls and messages newer than what Readings holds. SAVE_TO_SD writes the
	 * Calls and/or SMS rows to the file, one a line: kind (C or S), date, duration or length,
	 * type, number, name (empty for none), separated by tabs, after the HEADER line.
	 */
	public static class GetData extends AsyncTask<Void, Integer, Void> implements MobileTracker.Progress {
		public static final int FIRST_START = 0;
		public static final int SAVE_TO_SD = 1;
		public static final String FILE_NAME = "UsageMonitorBackup.txt";
		private static final String HEADER = "UsageMonitorBackup\t1";
		private static final String TAG = "Call SMS Data";

		public Context context;
		private SplashTaskFragment fragment;
		private int toDo, title;
		private boolean call, sms, callSaveRestore, smsSaveRestore, importCall, importSMS;

		public static File backupFile() {
			return new File(Environment.getExternalStorageDirectory(), FILE_NAME);
		}

		public void setFragment(SplashTaskFragment fragment) {
			this.fragment = fragment;
		}

		public void setContext(Context context, int toDo, boolean call, boolean sms, boolean all) {
			setContext(context, toDo, call || all, sms || all, true, true, false, false);
		}

		public void setContext(Context context, int toDo, boolean call, boolean sms, boolean callSaveRestore, boolean smsSaveRestore, boolean importCall, boolean importSMS) {
			this.context = context;
			this.toDo = toDo;
			this.call = call;
			this.sms = sms;
			this.callSaveRestore = call && callSaveRestore;
			this.smsSaveRestore = sms && smsSaveRestore;
			this.importCall = call && importCall;
			this.importSMS = sms && importSMS;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (toDo == SAVE_TO_SD) {
				save();
				return null;
			}
			if ((callSaveRestore || smsSaveRestore) && backupFile().exists())
				new Handler(Looper.getMainLooper()).post(restore() ? new RestoreSuccessToast(this) : new RestoreFailedToast(this));
			title = R.string.splash_import_calls;
			if (importCall && !isCancelled()) MobileTracker.recordNew(context, true, this);
			title = R.string.splash_import_sms;
			if (importSMS && !isCancelled()) MobileTracker.recordNew(context, false, this);
			if (!isCancelled()) PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("imported", true).commit();
			return null;
		}

		@Override
		public boolean onRecord(int n, int max) {
			publishProgress(n, max, title);
			return !isCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values[0] == 0) fragment.setProgressBar(values[1], context.getString(values[2]));
			else fragment.updateProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			fragment.taskFinished();
		}

		private void save() {
			ReadingsDBAdapter db = new ReadingsDBAdapter(context);
			// Calls and SMS cursors alike: _id, date, name, tel, duration or length, type
			Cursor[] cursors = { call ? db.getInCallByDate(0, Long.MAX_VALUE) : null, call ? db.getOutCallByDate(0, Long.MAX_VALUE) : null,
					sms ? db.getInSMSByDate(0, Long.MAX_VALUE) : null, sms ? db.getOutSMSByDate(0, Long.MAX_VALUE) : null };
			int max = 0, n = 0;
			for (Cursor c : cursors) if (c != null) max += c.getCount();
			title = R.string.splash_save;
			onRecord(0, max);
			try {
				PrintWriter out = new PrintWriter(new FileWriter(backupFile()));
				out.println(HEADER);
				for (int i = 0; i < cursors.length; i++) {
					while (cursors[i] != null && cursors[i].moveToNext()) {
						Cursor c = cursors[i];
						out.println((i < 2 ? "C" : "S") + "\t" + c.getLong(1) + "\t" + c.getLong(4) + "\t" + c.getInt(5) + "\t"
								+ c.getString(3) + "\t" + (c.getString(2) == null ? "" : c.getString(2)));
						onRecord(++n, max);
					}
				}
				out.close();
			} catch (Exception e) {
				Log.e(TAG, "save to SD failed", e);
			} finally {
				for (Cursor c : cursors) if (c != null) c.close();
			}
		}

		/** Replaces the chosen tables by the file's rows in one transaction; false if the file is damaged. */
		private boolean restore() {
			ReadingsDBAdapter db = new ReadingsDBAdapter(context);
			title = R.string.splash_restore;
			db.beginTransaction();
			try {
				List<String> lines = new ArrayList<String>();
				BufferedReader in = new BufferedReader(new FileReader(backupFile()));
				for (String line; (line = in.readLine()) != null;) lines.add(line);
				in.close();
				if (lines.isEmpty() || !lines.get(0).equals(HEADER)) return false;
				if (callSaveRestore) db.deleteAllCalls();
				if (smsSaveRestore) db.deleteAllSMS();
				onRecord(0, lines.size() - 1);
				for (int i = 1; i < lines.size(); i++) {
					String[] f = lines.get(i).split("\t", -1);
					if (f.length != 6 || !(f[0].equals("C") || f[0].equals("S"))) return false;
					String name = f[5].length() == 0 ? null : f[5];
					if (f[0].equals("C") && callSaveRestore)
						MobileTracker.insertCall(db, Long.parseLong(f[1]), name, f[4], Long.parseLong(f[2]), Integer.parseInt(f[3]));
					else if (f[0].equals("S") && smsSaveRestore)
						MobileTracker.insertSMS(db, Long.parseLong(f[1]), name, f[4], Integer.parseInt(f[2]), Integer.parseInt(f[3]));
					onRecord(i, lines.size() - 1);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, "restore from SD failed", e);
				return false;
			} finally {
				db.endTransaction();
			}
			// the import goes on from the restored rows, not from a mark left before
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			if (callSaveRestore) edit.remove("lastcalldate");
			if (smsSaveRestore) edit.remove("lastsmsdate");
			edit.commit();
			return true;
		}
	}
}
