/*
 * Asks for a whole-number pulse limit in a text field and stores it under "pulselimit" in default
 * preferences. When the host is MainActivity, a successful save also calls its Reload so the new
 * limit is applied.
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
import android.widget.EditText;

import com.selvotia.usagemonitor.R;

import gui.MainActivity;

public class SetMinutePulse extends DialogFragment
{
	public static SetMinutePulse newInstance(String s)
	{
		SetMinutePulse frag = new SetMinutePulse();
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Context ctx = getActivity();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor edit = prefs.edit();

		// A limit that was never saved reads as 0.
		int pulse = prefs.getInt("pulselimit", 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.minute_pulse, null);
		final EditText input = (EditText) view.findViewById(R.id.txtpulse);

		// A negative stored limit leaves the field empty; otherwise the number is preselected so
		// typing replaces it.
		if (pulse >= 0)
		{
			input.setText(Integer.toString(pulse));
			input.selectAll();
		}

		String title = ctx.getString(R.string.minute_pulse);
		builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// The soft keyboard is hidden first, so it does not stay open over the activity
				// after the dialog closes.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

				String value = input.getText().toString();
				// Blank or whitespace-only input is saved as 0.
				if (value.trim().equals(""))
				{
					value = "0";
				}

				try
				{
					// Letters throw here as well, so nothing is written; "-5" parses and is
					// stored, and the field opens empty next time.
					edit.putInt("pulselimit", Integer.parseInt(value.trim()));
				}
				catch (NumberFormatException e)
				{
					// A number too long for an int is not saved; the stored pulse stays.
					return;
				}
				// Commit comes before Reload so the activity reads the new limit.
				edit.commit();

				FragmentActivity activity = getActivity();
				if (activity instanceof MainActivity)
				{
					((MainActivity) activity).Reload();
				}

			}
		}).setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{

			}
		});

		builder.setView(view);
		builder.setTitle(title);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		return alert;
	}
}
