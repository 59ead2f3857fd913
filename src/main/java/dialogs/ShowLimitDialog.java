/*
 * Shows an editable usage limit for one category, where the category name arrives as the fragment
 * argument "s" and also names the preference keys. The limit and its checkbox are read from and
 * written back to the default shared preferences under the lowercased name plus "limit" and
 * "limitcheck". Pressing OK hides the keyboard, parses and stores both values, then clears that
 * category's notify flag and time in the "Data_Usage" preferences and asks a hosting MainActivity
 * to reload. The fragment must be built through newInstance so that the argument exists.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selvotia.usagemonitor.R;

import gui.MainActivity;

import java.util.Locale;

public class ShowLimitDialog extends DialogFragment {
	
	/**
	 * Puts the category under "s" because onCreateDialog reads it back from the arguments; a
	 * fragment built without this factory has no arguments there.
	 */
	public static ShowLimitDialog newInstance(String s) {
		ShowLimitDialog frag = new ShowLimitDialog();
		Bundle args = new Bundle();
		args.putString("s", s);
		frag.setArguments(args);
		return frag;
	}
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		//get data
		final Context ctx = getActivity();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor edit = prefs.edit();
		final String s = getArguments().getString("s");
		// Locale.US keeps the key the same on every device locale, so "Data" always becomes
		// "datalimit"; -1 is the stored value for no limit.
		int limit = prefs.getInt( s.toLowerCase(Locale.US) + "limit", -1);
		boolean checked = prefs.getBoolean( s.toLowerCase(Locale.US) + "limitcheck", false);
		//create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.limit_dialog, null);
		final EditText input = (EditText) view.findViewById(R.id.txtlimit);
		// A negative limit leaves the field empty; selecting the text lets typing replace an
		// existing value such as 500.
		if (limit >= 0) { input.setText(Integer.toString(limit)); input.selectAll(); }
		String title;
		//set title
		if (s.equals(ctx.getString(R.string.data))) {
			//if for Data
			title = ctx.getString(R.string.set) + " " + s + " " + ctx.getString(R.string.limit_in) + " MB";
		} else if (s.equals(ctx.getString(R.string.call))) {
			//if for Call
			title = ctx.getString(R.string.set) + " " + s + " " + ctx.getString(R.string.limit_in) + " " + ctx.getString(R.string.minutes);
		} else {
			//if other
			title = "Set " + s + " Limit";
		}
		final CheckBox check = (CheckBox) view.findViewById(R.id.checkbox1);
		check.setChecked(checked);
		//set ok button
		builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int id) {
				// Hides the soft keyboard on both the window and the input before the dialog
				// closes.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				String value = input.getText().toString();
				// Blank or whitespace-only input becomes -1, the same sentinel read above, so
				// clearing the field removes the limit.
				if (value.trim().equals("")) { value = "-1"; }
				boolean isChecked = check.isChecked();
				//save preference
				try {
					// The value is trimmed before parsing, so " 250 " saves 250.
					edit.putInt( s.toLowerCase(Locale.US) + "limit", Integer.parseInt(value.trim()));
				} catch (NumberFormatException e) {
					return; // a number too long for an int is not saved; the stored limit stays
				}
				// Reached only after a successful parse, so a rejected number leaves the checkbox
				// state unsaved as well.
				edit.putBoolean( s.toLowerCase(Locale.US) + "limitcheck", isChecked);
				edit.commit();
				// Notify state lives in a separate private "Data_Usage" file, apart from the
				// default preferences, and is reset there so a changed limit can alert again.
				SharedPreferences sharedPrefs = getActivity().getSharedPreferences("Data_Usage", Context.MODE_PRIVATE);
				final SharedPreferences.Editor sharedEditor = sharedPrefs.edit();
				synchronized (this) {
					//reset the "notify me" setting and its time
					sharedEditor.putBoolean(s.toLowerCase(Locale.US) + "notify", false);
					sharedEditor.putLong(s.toLowerCase(Locale.US) + "notifytime", -1);
					sharedEditor.commit();
				}
				FragmentActivity activity = getActivity();
				// Reload is only called when the host is MainActivity; any other host just closes
				// the dialog.
				if (activity instanceof MainActivity) { //reload stats
					((MainActivity) activity).Reload();
				}
			}
		});
		//set negative (cancel) button
		builder.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int id) {

			}
		});
		//show dialog
		builder.setView(view);
		builder.setTitle(title);
		AlertDialog alert = builder.create();
		// Outside taps do not dismiss, so only the OK or Cancel buttons close the dialog.
		alert.setCanceledOnTouchOutside(false);
		return alert;
		
    }
}
