/*
 * Builds the settings menu for one category (Data, Call or SMS), passed in as the fragment
 * argument "s", and routes list taps by position to the next screen. onCreateDialog fills the list
 * in a fixed order that depends on the category, and onItemClick maps the same positions back to
 * actions, so the two must change together. The actions open ShowLimitDialog, SetMinutePulse or
 * the premium upgrade, the NumberExclusion activity, or FreeIncomingDialog, all for the same
 * category string. Any exception from an action is shown as a long Toast rather than thrown.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import gui.NumberExclusion;

import java.util.ArrayList;
import java.util.List;

public class SubSettingsDialog extends DialogFragment {
	
	/**
	 * Stores the category under "s", which both the list-building code and the click handler read
	 * and pass on to the next dialog.
	 */
	public static SubSettingsDialog newInstance(String s) {
		SubSettingsDialog frag = new SubSettingsDialog();
		Bundle args = new Bundle();
		args.putString("s", s);
		frag.setArguments(args);
		return frag;
	}
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		//get data
		final Context ctx = getActivity();
		final String s = getArguments().getString("s");
		//create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.settings_menu, null);
		ListView ls = (ListView) view.findViewById(R.id.settingslist);
		//add list items
		List<String> data = new ArrayList<String>();
		// "Set limit" is added first for every category, so position 0 always opens
		// ShowLimitDialog.
		data.add(ctx.getString(R.string.set_limit));
		// Data gets only the limit entry. Call gets four entries (limit, pulse, exclusions,
		// incoming), and any other category gets three, with no pulse entry.
		if (!s.equals(ctx.getString(R.string.data))) {
			//if Call or SMS
			if (s.equals(ctx.getString(R.string.call))) {
				//if Call
				if (!MainActivity.isPremium) {
					data.add(ctx.getString(R.string.minute_pulse_prem));
				} else {
					data.add(ctx.getString(R.string.minute_pulse));
				}
			}
			data.add(ctx.getString(R.string.excl_numbers));
			data.add(ctx.getString(R.string.set_unlim_in));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.settings_row, data);
		ls.setAdapter(adapter);
		//set action
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			  @Override
			public void onItemClick(AdapterView<?> parent, View view,
			                            int position, long id) {
				
				// This outer catch covers failures outside the per-case handlers, such as starting
				// the exclusion activity.
				try {
				//check to see which section to go to
				if (s.equals(ctx.getString(R.string.call))) {
					// Call positions: 0 limit, 1 minute pulse, 2 excluded numbers, 3 unlimited
					// incoming.
					switch (position) {
						case 0: 
							//set limit for call
							try { ShowLimitDialog dialog = ShowLimitDialog.newInstance(s); dialog.show(getFragmentManager(), "show_limit");
							} catch (Exception e) { Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show(); }
						break;
						case 1:
							try { //set minute pulse for call
								// Non-premium users who tap the pulse entry are sent to
								// UpgradeToPremium instead, but only when the host is
								// MainActivity.
								if (MainActivity.isPremium) {
									SetMinutePulse dialog = SetMinutePulse.newInstance(s); dialog.show(getFragmentManager(), "set_pulse");
								} else {
									FragmentActivity activity = getActivity();
									if (activity instanceof MainActivity) {
										((MainActivity) activity).UpgradeToPremium();
									}
								}
							} catch (Exception e) { Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show(); }
						break;
						case 2:
							//show numbers to exclude activity
							Intent i = new Intent(getActivity(), NumberExclusion.class);
							// The "type" extra tells NumberExclusion which list to show: 1 for
							// Call, 2 for SMS.
							if (s.equals(ctx.getString(R.string.call))) { //if Call
								//set view to call
						        i.putExtra("type",1); 
							} else { //if SMS
								//set view to SMS
						        i.putExtra("type",2); 
							}
					        startActivity(i); 
						break;
						case 3:
							try { //show unlimited incoming dialog
								FreeIncomingDialog dialog = FreeIncomingDialog.newInstance(s); dialog.show(getFragmentManager(), "free_incoming");
							} catch (Exception e) { Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show(); }
						break;
						}
				} else if (s.equals(ctx.getString(R.string.sms))) {
					// SMS has no pulse entry, so its positions shift down by one: 0 limit, 1
					// excluded numbers, 2 unlimited incoming.
					switch (position) {
						case 0: 
							//set limit
							try { ShowLimitDialog dialog = ShowLimitDialog.newInstance(s); dialog.show(getFragmentManager(), "show_limit");
							} catch (Exception e) { Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show(); }
						break;
						case 1:
							//show numbers to exclude activity
							Intent i = new Intent(getActivity(), NumberExclusion.class);
							if (s.equals(ctx.getString(R.string.call))) { //if Call
								//set view to call
						        i.putExtra("type",1); 
							} else { //if SMS
								//set view to SMS
						        i.putExtra("type",2); 
							}
					        startActivity(i); 
						break;
						case 2:
							try { //show unlimited incoming dialog
								FreeIncomingDialog dialog = FreeIncomingDialog.newInstance(s); dialog.show(getFragmentManager(), "free_incoming");
							} catch (Exception e) { Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show(); }
						break;
						}
				} else {
					// Any other category only handles position 0, which matches the single entry
					// added for Data.
					switch (position) {
					case 0: 
						//set limit
						try { ShowLimitDialog dialog = ShowLimitDialog.newInstance(s); dialog.show(getFragmentManager(), "show_limit");
						} catch (Exception e) { Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show(); }
					break;
					}
				}
				} catch (Exception e) { Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show(); }
			}

			});
		//show dialog
		builder.setView(view);
		// The title joins the category name and the localized settings word, for example "Call"
		// followed by that word.
		builder.setTitle(s + " " + ctx.getString(R.string.settings));
		AlertDialog alert = builder.create();
		// Outside taps do not dismiss the menu.
		alert.setCanceledOnTouchOutside(false);
		return alert;
		
    }
}
