/*
 * Top-level settings menu: a list of seven entries where a tap opens the matching dialog.
 * SubSettingsDialog serves call, data and SMS; the other four open the cycle, unlimited-window,
 * clear-usage and premium-features dialogs. Each switch case is tied to a list position, so
 * reordering the entries means reordering the cases. Each open is wrapped so that an exception is
 * shown as a toast instead of leaving the click handler.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.selvotia.usagemonitor.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsDialog extends DialogFragment
{
	public static SettingsDialog newInstance() 
	{
		SettingsDialog frag = new SettingsDialog();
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

		// The order of additions fixes the positions the switch below relies on: 0 call, 1 data, 2
		// SMS, 3 cycle, 4 unlimited, 5 clear, 6 premium.
		List<String> data = new ArrayList<String>();
		data.add(ctx.getString(R.string.call));
        data.add(ctx.getString(R.string.data));
        data.add(ctx.getString(R.string.sms));
        data.add(ctx.getString(R.string.set_billing_cycle));
        data.add(ctx.getString(R.string.unlim_night_weekend));
        data.add(ctx.getString(R.string.clear_db));
        data.add(ctx.getString(R.string.premium_featues));
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.settings_row, data);
		ls.setAdapter(adapter);
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) 
			{
				switch (position)
				{
					// The three usage entries share SubSettingsDialog and the tag "settings"; each
					// is told which one it is by the same label text shown in the list.
					case 0:
						try
						{
							SubSettingsDialog dialog = SubSettingsDialog.newInstance(ctx.getString(R.string.call));
							dialog.show(getFragmentManager(), "settings");
						} catch (Exception e)
						{
							try
							{
								// The exception's text is shown to the user; if making that toast
								// throws too, a second toast shows the new exception's text.
								Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
							} catch (Exception e1)
							{
								Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
							}
						}
						break;
						
					case 1:
						try
						{
							SubSettingsDialog dialog = SubSettingsDialog.newInstance(ctx.getString(R.string.data));
							dialog.show(getFragmentManager(), "settings");
						} catch (Exception e)
						{
							try
							{
								Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
							} catch (Exception e1)
							{
								Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
							}
						}
						break;
						
					case 2:
						try
						{
							SubSettingsDialog dialog = SubSettingsDialog.newInstance(ctx.getString(R.string.sms));
							dialog.show(getFragmentManager(), "settings");
						} catch (Exception e)
						{
							try
							{
								Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
							} catch (Exception e1)
							{
								Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
							}
						}
						break;
						
					case 3:
						try
						{
							// Each of the other dialogs is shown under its own fragment tag.
							SetCycleDialog dialog = SetCycleDialog.newInstance();
							dialog.show(getFragmentManager(), "set_cycle");
						} catch (Exception e)
						{
							try
							{
								Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
							} catch (Exception e1)
							{
								Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
							}
						}
						break;
						
					case 4:
						try
						{
							SelectUnlimitedDialog dialog = SelectUnlimitedDialog.newInstance();
							dialog.show(getFragmentManager(), "select_unlimited");
						} catch (Exception e)
						{
							try
							{
								Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
							} catch (Exception e1)
							{
								Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
							}
						}
						break;
						
					case 5:
						try
						{
							ClearUsageDialog dialog = ClearUsageDialog.newInstance();
							dialog.show(getFragmentManager(), "clear_usage");
						} catch (Exception e)
						{
							try
							{
								Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
							} catch (Exception e1)
							{
								Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
							}
						}
						break;
						
					case 6:
						try
						{
							PremiumFeaturesDialog dialog = PremiumFeaturesDialog.newInstance();
							dialog.show(getFragmentManager(), "premium_features");
						} catch (Exception e)
						{
							try
							{
								Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
							} catch (Exception e1)
							{
								Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
							}
						}
						break;
				}
			}
		});

		builder.setView(view);
		// The title is a fixed literal, while every entry comes from string resources.
		builder.setTitle("Settings");
		AlertDialog alert = builder.create();
		// The menu has no buttons; with outside taps ignored, Back is what closes it.
		alert.setCanceledOnTouchOutside(false);
		return alert;
    }
}
