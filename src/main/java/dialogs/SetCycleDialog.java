/*
 * Builds a dialog where the user picks a usage-cycle type (daily, weekly or monthly) and the day
 * the cycle starts, both kept in default shared preferences under "cycletype" and "startcycle".
 * onCreateDialog reads the stored pair, fills the day spinner to suit the type, and rebuilds that
 * spinner whenever the type spinner changes. The fields option and mDay carry the current choice
 * between the listeners. OK writes both values and, when the host is MainActivity, calls its
 * Reload; Cancel writes nothing.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.selvotia.usagemonitor.R;

import gui.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SetCycleDialog extends DialogFragment
{
	/**
	 * Start day as a day-of-month number, read from preferences and then replaced on OK by the day
	 * actually chosen.
	 */
	int mDay;
	/**
	 * Cycle type index: 0 daily, 1 weekly, 2 monthly; the same number indexes the type list and is
	 * stored as "cycletype".
	 */
	int option;
	
	public static SetCycleDialog newInstance() 
	{
		SetCycleDialog frag = new SetCycleDialog();
		return frag;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
		final Context ctx = getActivity();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor edit = prefs.edit();
		final Calendar cal = Calendar.getInstance();
		
		// With nothing stored, the dialog opens as a monthly cycle starting on day 1.
		option = prefs.getInt("cycletype", 2);		
		mDay = prefs.getInt("startcycle", 1);
		// Days in the current month, for example 28 in a non-leap February; it caps the monthly
		// day list.
		final int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		
    	// The entry order must match option values 0, 1 and 2, because
    	// typeSpinner.setSelection(option) uses the option as a list position.
    	List<String> type = new ArrayList<String>();
    	type.add(ctx.getString(R.string.daily));
    	type.add(ctx.getString(R.string.weekly));
    	type.add(ctx.getString(R.string.monthly));
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());    	
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.spinner_dialog, null);
		final Spinner typeSpinner = (Spinner) view.findViewById(R.id.cycletypespinner);
		final Spinner daySpinner = (Spinner) view.findViewById(R.id.cyclespinner);

    	// Initial fill of the day spinner, repeated in the type listener below; an option outside
    	// 0..2 leaves the day spinner without an adapter.
    	switch (option)
		{
			// Daily has one possible day, today, so the spinner shows it and is disabled.
			case 0:
			{
				List<String> days = new ArrayList<String>();
				days.add(Integer.toString(cal.get(Calendar.DATE)));
				ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(getActivity(), R.layout.result_row, days);
		    	daySpinner.setAdapter(daysAdapter);
		    	daySpinner.setEnabled(false);
				break;
			}
			
			case 1:
			{
		    	Calendar cal1 = Calendar.getInstance();
				List<String> days = new ArrayList<String>();
				
				// The list covers the seven dates ending today: on the 3rd of a month that follows
				// a 31-day month, it reads 28, 29, 30, 31, 1, 2, 3.
				cal1.add(Calendar.DATE, -6);
				
				for (int i = 0; i < 7; i++)
				{
					days.add(Integer.toString(cal1.get(Calendar.DATE)));
					cal1.add(Calendar.DATE, 1);
				}
				
				ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(getActivity(), R.layout.result_row, days);
		    	daySpinner.setAdapter(daysAdapter);
		    	daySpinner.setEnabled(true);
		    	// The stored day is found by its text, so a day not among the last seven dates has
		    	// no position in this list.
		    	daySpinner.setSelection(daysAdapter.getPosition(Integer.toString(mDay)));
				break;
			}
			
			case 2:
			{
		    	List<String> days = new ArrayList<String>();
				
				for (int i = 1; i <= lastDay; i++)
					days.add(Integer.toString(i));
				
				ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(getActivity(), R.layout.result_row, days);
		    	daySpinner.setAdapter(daysAdapter);
		    	
		    	// Positions are day minus one because the list starts at 1; a stored 31 in a
		    	// 30-day month is clamped to day 30 (position 29).
		    	if (mDay > lastDay)
					daySpinner.setSelection(lastDay - 1);
				else	    	
		    		daySpinner.setSelection(mDay - 1);
		    	daySpinner.setEnabled(true);
				break;
			}
		}    	
		
    	ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.result_row, type);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setSelection(option);
        
        
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// The option is set before the rebuild, so OK saves the last type picked even if
				// the day spinner is left untouched.
				option = pos;

				switch (option)
				{
					case 0:
					{
				    	List<String> days = new ArrayList<String>();
						days.add(Integer.toString(cal.get(Calendar.DATE)));
						ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(getActivity(), R.layout.result_row, days);
				    	daySpinner.setAdapter(daysAdapter);
				    	daySpinner.setEnabled(false);
						break;
					}
					
					case 1:
					{
				    	// A fresh calendar that shadows the outer cal, so the weekly count-back
				    	// never moves the date that daily and OK read.
				    	Calendar cal = Calendar.getInstance();
						List<String> days = new ArrayList<String>();
						
						cal.add(Calendar.DATE, -6);
						
						for (int i = 0; i < 7; i++)
						{
							days.add(Integer.toString(cal.get(Calendar.DATE)));
							cal.add(Calendar.DATE, 1);
						}
						
						ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(getActivity(), R.layout.result_row, days);
				    	daySpinner.setAdapter(daysAdapter);
				    	daySpinner.setEnabled(true);
				    	// mDay is still the stored start day here, not the day shown before the
				    	// type changed.
				    	daySpinner.setSelection(daysAdapter.getPosition(Integer.toString(mDay)));
						break;
					}
					
					case 2:
					{
				    	List<String> days = new ArrayList<String>();
						
						for (int i = 1; i <= lastDay; i++)
							days.add(Integer.toString(i));
						
						ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(getActivity(), R.layout.result_row, days);
				    	daySpinner.setAdapter(daysAdapter);
				    	
				    	if (mDay > lastDay)
							daySpinner.setSelection(lastDay - 1);
						else	    	
				    		daySpinner.setSelection(mDay - 1);
				    	daySpinner.setEnabled(true);
						break;
					}
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}	        
        });
		
		builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
        	public void onClick(DialogInterface dialog, int id) 
        	{
        		// Weekly and monthly parse the selected text; daily takes the date from cal,
        		// captured when the dialog was built.
        		if (option > 0)
        			mDay = Integer.parseInt(daySpinner.getAdapter().getItem(daySpinner.getSelectedItemPosition()).toString());
        		else
        			mDay = cal.get(Calendar.DATE);
        		
    			edit.putInt("startcycle", mDay);
    			edit.putInt("cycletype", option);
        		// commit writes synchronously, so Reload below already sees the new cycle.
        		edit.commit();

        		FragmentActivity activity = getActivity();
                if ( activity instanceof MainActivity ) 
                {
            		((MainActivity) activity).Reload();
                }	                		
        	}
		})
		.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{

			}
		});
	
    
		builder.setView(view);
		builder.setTitle(ctx.getString(R.string.type_start_cycle));
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		return alert;
    }
}
