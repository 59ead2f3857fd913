/*
 * Shows one checkbox that turns unlimited incoming usage on or off for the category named by the
 * "s" argument. OK saves it as a boolean preference and reloads MainActivity. Create it through
 * newInstance, since onCreateDialog reads that argument.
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
import android.widget.CheckBox;

import com.selvotia.usagemonitor.R;

import gui.MainActivity;

import java.util.Locale;

public class FreeIncomingDialog extends DialogFragment {
    public static FreeIncomingDialog newInstance(String s){
        FreeIncomingDialog frag = new FreeIncomingDialog();

        Bundle args = new Bundle();
        args.putString("s", s);
        frag.setArguments(args);

        return frag;
    }
	
	
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		final Context ctx = getActivity();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor edit = prefs.edit();

        final String s = getArguments().getString("s");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(ctx.getString(R.string.unlim_in));
		
		final CheckBox check = new CheckBox(getActivity());
		check.setText(ctx.getString(R.string.set_unlim_in) + " " + s + "s");
		// The key is "unlimitedin" plus the lowercased argument; for example, "Call" gives
		// "unlimitedincall" and a label ending in "Calls". Locale.US keeps the key the same in
		// every device language. A key that was never set shows as checked.
		check.setChecked(prefs.getBoolean("unlimitedin" + s.toLowerCase(Locale.US), true));

		builder.setView(check);

		builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				edit.putBoolean("unlimitedin" + s.toLowerCase(Locale.US), check.isChecked());
				edit.commit();
				FragmentActivity activity = getActivity();
				if(activity instanceof MainActivity){
					((MainActivity)activity).Reload();
				}
			}
		}).setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			// Cancel leaves the preference untouched.
			public void onClick(DialogInterface dialog, int id) {}
		});

		AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
		return alert;
	}
}
