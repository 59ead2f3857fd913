/*
 * Shows a radio-button dialog for how often usage data is refreshed, stored in minutes under
 * "data_update_frequency" in default preferences. The stored value (15 by default) pre-checks a
 * button. OK maps the checked button's position to 5, 15, 30 or 60 minutes, saves it, and starts
 * the service answering the "UpdateService" action in this package.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.selvotia.usagemonitor.R;

public class SetFrequencyDialog extends DialogFragment
{	
	public static SetFrequencyDialog newInstance() 
	{
		SetFrequencyDialog frag = new SetFrequencyDialog();
		return frag;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
		final Context ctx = getActivity();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor edit = prefs.edit();
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.frequency, null);
		final RadioGroup rGroup = (RadioGroup) view.findViewById(R.id.frequencyRadioGroup);        	
		builder.setView(view);
		builder.setTitle(ctx.getString(R.string.data_update_freq));
		builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int id) 
        	{
                int radioButtonID = rGroup.getCheckedRadioButtonId();
                View radioButton = rGroup.findViewById(radioButtonID);
                // The index is the button's position among the group's children, so the layout
                // must keep the 5, 15, 30, 60 order; with no button checked the id is -1, the
                // lookup finds no view, the index is -1 and no case saves anything.
                int idx = rGroup.indexOfChild(radioButton);
                
                // Radio button order maps to update intervals in minutes
                switch (idx)
                {
	                case 0:
	                	edit.putInt("data_update_frequency", 5);
	                	edit.commit();
	                	break;
	                	
	                case 1:
	                	edit.putInt("data_update_frequency", 15);
	                	edit.commit();
	                	break;
	                	
	                case 2:
	                	edit.putInt("data_update_frequency", 30);
	                	edit.commit();
	                	break;
	                	
	                case 3:
	                	edit.putInt("data_update_frequency", 60);
	                	edit.commit();
	                	break;	                	
                }
                // The service is started on every OK, whether or not a value was written.
                Intent i = new Intent();
                i.setAction("UpdateService");
                i.setPackage(ctx.getPackageName());
                ctx.startService(i);
        	}
        })
        .setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int id) 
        	{

        	}
        });
		
		// A stored value other than the four listed leaves every button unchecked, and pressing OK
		// then saves nothing.
		int freq = prefs.getInt("data_update_frequency", 15);
		switch (freq)
		{
			case 5:
				rGroup.check(R.id.radiofreqex);
				break;
				
			case 15:
				rGroup.check(R.id.radiofreqacc);		
				break;
				
			case 30:
				rGroup.check(R.id.radiofreqmod);
				break;
				
			case 60:
				rGroup.check(R.id.radiofreqslow);
				break;
		}
		
		// Tapping outside does not close the dialog; OK, Cancel or Back do.
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		return alert;
    }
}
