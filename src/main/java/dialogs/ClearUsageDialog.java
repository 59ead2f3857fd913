/*
 * Shows a list of usage-clearing choices and, after a yes/no confirmation, deletes stored usage
 * through GetValues and asks MainActivity to reload. onCreateDialog builds the list, and its row
 * order must match the positions RunSelection switches on. Position 0 clears everything for any
 * user. Positions 1 to 3 clear calls, data or SMS when MainActivity.isPremium is set, and
 * otherwise start the premium upgrade. Each deletion reports success or failure in a toast.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.selvotia.usagemonitor.R;

import getters.GetValues;

import gui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ClearUsageDialog extends DialogFragment{

	/**
	 * Context used for strings, toasts and GetValues; set in onCreate and set again in each
	 * onCreateDialog.
	 */
	private Context mContext;

    public static ClearUsageDialog newInstance(){
        ClearUsageDialog frag = new ClearUsageDialog();
        return frag;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Keeps the fragment across configuration changes, which is why onCreateDialog reassigns
        // the context.
        setRetainInstance(true);
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// The instance is retained, so a rebuilt dialog takes the current activity, not the one
		// the fragment was created with.
		mContext = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.settings_menu, null);

		ListView ls = (ListView)view.findViewById(R.id.settingslist);
		
		// Row order fixes the positions passed to RunSelection: clear-all, then calls, data, SMS.
		// Non-premium users see the _prem labels in the same slots, so the indexes are the same
		// either way.
		List<String> data = new ArrayList<String> ();
		data.add(mContext.getString(R.string.clear_all));
		if(MainActivity.isPremium){
			data.add(mContext.getString(R.string.clear_calls));
			data.add(mContext.getString(R.string.clear_data));
			data.add(mContext.getString(R.string.clear_sms));
		}else{
			data.add(mContext.getString(R.string.clear_calls_prem));
			data.add(mContext.getString(R.string.clear_data_prem));
			data.add(mContext.getString(R.string.clear_sms_prem));
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (mContext, R.layout.settings_row, data);

		ls.setAdapter(adapter);
		
	
		
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id){
				try{
					// Only the yes button runs the chosen action; no, or any other button, falls
					// to the default case and does nothing beyond closing the prompt.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									RunSelection(position);
									break;

								default:
									break;
							}
						}
					};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(mContext.getString(R.string.clear_db_prompt)).setPositiveButton(mContext.getString(R.string.yes), dialogClickListener)
							.setNegativeButton(mContext.getString(R.string.no), dialogClickListener).show();
					
				} catch(Exception ex){ 
					// A failure while building the confirmation is shown to the user as a toast
					// with the exception text instead of being thrown.
					Toast.makeText(mContext, ex.toString(), Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
			}
		});

		builder.setView(view);
		builder.setTitle(mContext.getString(R.string.clear_db));
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
		return alert;
	}
	
	private void RunSelection(int position){
		try{
			GetValues getValues = new GetValues(mContext);
			// Clear-all is offered to every user, and the activity reloads after success or
			// failure so the displayed totals follow the database.
			if(position==0){
				if(getValues.deleteAllUsage()){
					Toast.makeText(mContext, mContext.getString(R.string.db_cleared), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(mContext, mContext.getString(R.string.error_db_cleared), Toast.LENGTH_LONG).show();
				}
				Reload();
			}else if(MainActivity.isPremium){
				// For premium users 1 clears calls, 2 data and 3 SMS; any other position matches
				// no case and only triggers the reload.
				switch(position){
				case 1:
					if(getValues.deleteAllCalls()){
						Toast.makeText(mContext, mContext.getString(R.string.usage_cleared), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(mContext, mContext.getString(R.string.error_usage_cleared), Toast.LENGTH_LONG).show();
					}
					break;
				case 2:
					if(getValues.deleteAllData()){
						Toast.makeText(mContext, mContext.getString(R.string.usage_cleared), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(mContext, mContext.getString(R.string.error_usage_cleared), Toast.LENGTH_LONG).show();
					}
					break;
				case 3:
					if(getValues.deleteAllSMS()){
						Toast.makeText(mContext, mContext.getString(R.string.usage_cleared), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(mContext, mContext.getString(R.string.error_usage_cleared), Toast.LENGTH_LONG).show();
					}
					break;
				}
				Reload();
			}else{
				// A non-premium tap on rows 1 to 3 starts the upgrade flow instead of deleting, so
				// nothing is cleared.
				FragmentActivity activity = getActivity();
				if(activity instanceof MainActivity){
					((MainActivity)activity).UpgradeToPremium();
				}
			}
		} catch(Exception ex){ 
			// Exceptions from GetValues or the toasts end up here and are shown as a toast of the
			// exception text.
			Toast.makeText(mContext, ex.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Reaches the host only when it is a MainActivity; otherwise, including when getActivity
	 * returns null after detaching, nothing happens.
	 */
	private void Reload(){
		FragmentActivity activity = getActivity();
		if(activity instanceof MainActivity){
			((MainActivity)activity).Reload();
		}
	}
}
