/*
 * Shows a three-row list and, when a row is tapped, opens the matching premium dialog, or starts
 * the upgrade when MainActivity.isPremium is false. The order of the rows in data is the position
 * the click listener switches on, so the two must change together.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.selvotia.usagemonitor.R;

import gui.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The premium menu: incognito mode, data update frequency and widget configuration. A user who is
 * not premium gets the upgrade flow from every row.
 */
public class PremiumFeaturesDialog extends DialogFragment
{
	public static PremiumFeaturesDialog newInstance() 
	{
		PremiumFeaturesDialog frag = new PremiumFeaturesDialog();
		return frag;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
		final Context ctx = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.settings_menu, null);
		
		ListView ls = (ListView) view.findViewById(R.id.settingslist);

		List<String> data = new ArrayList<String>();
		data.add(ctx.getString(R.string.incog_mode));
		data.add(ctx.getString(R.string.data_update_freq));
		data.add(ctx.getString(R.string.widget_configuration));
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.settings_row, data);
		ls.setAdapter(adapter);
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) 
			{
				try
				{
					// The static flag is read at tap time, so a purchase or verification that
					// finishes while the dialog is open takes effect on the next tap.
					if (!MainActivity.isPremium)
					{
						FragmentActivity activity = getActivity();
						// The upgrade starts only when the host is a MainActivity; under any other
						// host a non-premium tap does nothing. The return keeps a non-premium tap
						// from reaching the switch.
						if (activity instanceof MainActivity)
						{
							((MainActivity) activity).UpgradeToPremium();
						}
						return;
					}
					switch (position)
					{
						case 0:
							IncognitoDialog.newInstance().show(getFragmentManager(), "incognito");
							break;
						case 1:
							SetFrequencyDialog.newInstance().show(getFragmentManager(), "set_frequency");
							break;
						case 2:
							ConfigureWidgetDialog.newInstance().show(getFragmentManager(), "configure_widget");
							break;
					}
				} catch (Exception e)
				{
					// Any failure is shown as a toast, and if the toast itself throws, the inner
					// catch tries once more with that exception's text.
					try
					{
						Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
					} catch (Exception e1)
					{
						Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		builder.setView(view);
		builder.setTitle(ctx.getString(R.string.premium_featues));
		AlertDialog alert = builder.create();
		// A touch outside the dialog does not close it.
		alert.setCanceledOnTouchOutside(false);
		return alert;
    }
}
