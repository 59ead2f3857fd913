/*
 * Reads one unlimited window's enabled flag and start and end times into a checkbox and two time
 * pickers; with nothing stored the window is off and runs from 21:00 to 06:00. The checkbox
 * enables or disables both pickers, when the dialog opens and on every click. On OK an enabled
 * window is saved only if its start and end hours pass the evening and morning test; otherwise a
 * toast explains and nothing is written. A disabled window saves only its flag. Each save calls
 * Reload when the host is MainActivity.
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
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.selvotia.usagemonitor.R;

import gui.MainActivity;

/**
 * Edits one unlimited-usage window, either nights or weekends. The window is selected by the name
 * argument, and preference keys are "nights" or "weekends" plus a suffix such as "check" or
 * "starthour".
 */
public class SetUnlimitedDialog extends DialogFragment 
{
	
	/**
	 * The string is the dialog title. It is compared against R.string.unlim_weekends and
	 * R.string.unlim_nights to pick the window.
	 */
	public static SetUnlimitedDialog newInstance(String s) 
	{
		SetUnlimitedDialog frag = new SetUnlimitedDialog();
		Bundle args = new Bundle();
		args.putString("s", s);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
		final Context ctx = getActivity();
	 	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor edit = prefs.edit();
		// The argument is only set by newInstance, so a dialog built any other way has no
		// arguments and fails here.
		final String name = getArguments().getString("s");
		// The keys are the English words whatever the title's language: "nights" or "weekends".
		final String key = name.equals(ctx.getString(R.string.unlim_nights)) ? "nights" : "weekends";
 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.unlimited_dialog, null);

		boolean checked = prefs.getBoolean(key + "check", false);
	    final CheckBox check = (CheckBox) view.findViewById(R.id.chkunlim);
	    final TimePicker startTime = (TimePicker) view.findViewById(R.id.tpstart);
	    final TimePicker endTime = (TimePicker) view.findViewById(R.id.tpend);
	    
	    
		// Only the weekends window relabels its times; the nights window keeps the layout's own
		// labels.
		if (name.equals(ctx.getString(R.string.unlim_weekends)))
		{
		    TextView output1 = (TextView) view.findViewById(R.id.txtulimstart);
		    TextView output2 = (TextView) view.findViewById(R.id.txtulimend);
		    output1.setText(ctx.getString(R.string.start_friday));
		    output2.setText(ctx.getString(R.string.end_monday));
		}
		
	    
	    check.setChecked(checked);
	    check.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				if (((CheckBox) v).isChecked())
				{
				    startTime.setEnabled(true);
				    endTime.setEnabled(true);
				}
				else
				{
				    startTime.setEnabled(false);
				    endTime.setEnabled(false);
				}				
			}
	    });	    
	   
	    // setChecked above does not fire the click listener, so the pickers' starting enabled
	    // state is set here.
	    if (checked)
	    {
	    	startTime.setEnabled(true);
		    endTime.setEnabled(true);
	    }
	    else
	    {
		    startTime.setEnabled(false);
		    endTime.setEnabled(false);
	    }
	    // Times are loaded even for a disabled window, so re-enabling it shows the times saved
	    // before.
	    startTime.setCurrentHour(prefs.getInt(key + "starthour", 21));
	    startTime.setCurrentMinute(prefs.getInt(key + "startmin", 0));
	    endTime.setCurrentHour(prefs.getInt(key + "endhour", 6));
	    endTime.setCurrentMinute(prefs.getInt(key + "endmin", 0));

		builder.setView(view);
		builder.setTitle(name);
		builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
            public void onClick(DialogInterface dialog, int whichButton) 
            {
                boolean isChecked = check.isChecked();
                // The zeros are never written: an unchecked box takes the flag-only branch.
                int startHour = 0;
                int startMin = 0;
                int endHour = 0;
                int endMin = 0;
                if (isChecked)
                {
	                startHour = startTime.getCurrentHour();
	                startMin = startTime.getCurrentMinute();
	                endHour = endTime.getCurrentHour();
	                endMin = endTime.getCurrentMinute();
                }	                
                
                // Only hours are compared: start 22:30 with end 07:45 passes, start 16:45 fails,
                // end 09:59 passes and end 10:00 fails.
                if (isChecked)
                {
                	// Start must be in the evening (17:00 or later), end in the morning (09:00 or earlier)
                	if (startHour >= 17)
                	{
		                if (endHour <= 9)
		                {
			 	    		// Any name other than the nights string is written to the weekends
			 	    		// keys, the same choice that key makes above.
			 	    		if (name.equals(ctx.getString(R.string.unlim_nights)))
			 	    		{
			 	    			edit.putInt("nightsstarthour", startHour);
				                edit.putInt("nightsstartmin", startMin);
				                edit.putInt("nightsendhour", endHour);
				                edit.putInt("nightsendmin", endMin);
		 	    				edit.putBoolean("nightscheck", isChecked);
			 	    		}
			 	    		else
			 	    		{
			 	    			edit.putInt("weekendsstarthour", startHour);
				                edit.putInt("weekendsstartmin", startMin);
				                edit.putInt("weekendsendhour", endHour);
				                edit.putInt("weekendsendmin", endMin);
		 	    				edit.putBoolean("weekendscheck", isChecked);	
			 	    		}
			                edit.commit();
			                
			                FragmentActivity activity = getActivity();
			                if ( activity instanceof MainActivity ) 
			                {
			            		((MainActivity) activity).Reload();
			                }	
                	}	else
                	{
                		// The button still closes the dialog, so after a toast the user must
                		// reopen it; nothing has been saved.
                		Toast.makeText(getActivity(), ctx.getString(R.string.end_time_must_be), Toast.LENGTH_LONG).show();
                	}		                
                }
                else
                	{
                		Toast.makeText(getActivity(), ctx.getString(R.string.start_time_must_be), Toast.LENGTH_LONG).show();
                	}                    
                }
	 	    	else
	 	    	{
 	    			// Unchecking writes only the flag, so the earlier times stay stored for when
 	    			// the window is turned back on.
 	    			edit.putBoolean(key + "check", isChecked);
		            edit.commit();
		            
		            FragmentActivity activity = getActivity();
			            if ( activity instanceof MainActivity ) 
				            {
				        		((MainActivity) activity).Reload();
				            }   
	 	    	}	                
         }
	     })
	     .setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() 
	     {
	    	 public void onClick(DialogInterface dialog, int id) 
	    	 {
	    		 
	    	 }
		});
		AlertDialog alert = builder.create();
		// Tapping outside does not close the dialog, so a half-set time is not dropped by a stray
		// tap.
		alert.setCanceledOnTouchOutside(false);
		return alert;
    }
}
