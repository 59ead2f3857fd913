/*
 * Lets the user pick how often home-screen widgets refresh and stores the choice as an int under
 * the "widgetupdate" preference. It then restarts the update service for each widget size the
 * preferences mark as installed. The stored value preselects a radio button when the dialog opens,
 * and OK maps the checked button's position back to a value. The radio group's child order must
 * therefore match both switches.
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

public class ConfigureWidgetDialog extends DialogFragment {
	
    public static ConfigureWidgetDialog newInstance(){
    	
        ConfigureWidgetDialog frag = new ConfigureWidgetDialog();

        return frag;
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
		final Context ctx = getActivity();
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor edit = prefs.edit();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.widget_configure_premium, null);
		
		final RadioGroup rGroup = (RadioGroup) view.findViewById(R.id.widgetupdateRadioGroup);
		
		// With nothing stored, the default 600000 checks the medium button; a stored value missing
		// from these cases leaves no button checked.
		int freq = prefs.getInt("widgetupdate", 600000);
		switch(freq){		
		case 0:
			rGroup.check(R.id.radiowidgetnever);
			break;
		case 90000:
			rGroup.check(R.id.radiowidgetexfast);
			break;
		case 300000:
			rGroup.check(R.id.radiowidgetfast);
			break;
		case 600000:
			rGroup.check(R.id.radiowidgetmedium);
			break;
		case 1800000:
			rGroup.check(R.id.radiowidgetmediumslow);
			break;
		case 3600000:
			rGroup.check(R.id.radiowidgetslow);
			break;
		case 10800000:
			rGroup.check(R.id.radiowidgetveryslow);
			break;
		}

		builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Maps by child index, not by view id, so the seven buttons must be the group's
				// first seven children in this order.
				int radioButtonID = rGroup.getCheckedRadioButtonId();
		        View radioButton = rGroup.findViewById(radioButtonID);
		        int idx = rGroup.indexOfChild(radioButton);
		        // Stays 180000 when idx is outside 0 to 6, for example when nothing is checked:
		        // getCheckedRadioButtonId gives -1, findViewById returns null for it, and
		        // indexOfChild(null) returns -1.
		        int time = 180000;
		        switch(idx){
		        case 0:
		        	time = 0;
		        	break;
		        case 1:
		        	time = 90000;
		        	break;
		        case 2:
		        	time = 300000;
		        	break;
		        case 3:
		        	time = 600000;
		        	break;
		        case 4:
		        	time = 1800000;
		        	break;
		        case 5:
		        	time = 3600000;
		        	break;
		        case 6:
		        	time = 10800000;
		        	break;
		        }
		            
				edit.putInt("widgetupdate", time);
				// commit writes synchronously, so the services started below read the new value.
				edit.commit();
				
                //update all widget timers
				if(prefs.getBoolean("haswidgets2x1", false)){
					// Each haswidgets flag is checked separately, so only the sizes in use are
					// restarted. setPackage limits the implicit action intent to this app.
					Intent i1 = new Intent();
					i1.setAction("Widget2x1UpdateService");
					i1.setPackage(ctx.getPackageName());
					ctx.startService(i1);
				}

				if(prefs.getBoolean("haswidgets2x3", false)){
					Intent i2 = new Intent();
					i2.setAction("Widget2x3UpdateService");
					i2.setPackage(ctx.getPackageName());
					ctx.startService(i2);
				}

				if(prefs.getBoolean("haswidgets1x1", false)){
					Intent i3 = new Intent();
					i3.setAction("Widget1x1UpdateService");
					i3.setPackage(ctx.getPackageName());
					ctx.startService(i3);
				}

				if(prefs.getBoolean("haswidgets3x1", false)){
					Intent i4 = new Intent();
					i4.setAction("Widget3x1UpdateService");
					i4.setPackage(ctx.getPackageName());
					ctx.startService(i4);
				}
			}
		}).setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			// Cancel writes nothing, leaving the stored interval and the running services as they
			// were.
			public void onClick(DialogInterface dialog, int id) {}
		});
				
		builder.setView(view);
		builder.setTitle(ctx.getString(R.string.widget_configuration));
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
		return alert;
	}
}
