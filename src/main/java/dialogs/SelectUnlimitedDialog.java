/*
 * Lists two labelled rows and opens SetUnlimitedDialog with the label of the tapped row. data is
 * final because the click listener reads it to get that label; position 0 is nights and 1 is
 * weekends, in the order they are added.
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

/**
 * Lists the nights and weekends windows; each row opens SetUnlimitedDialog with its label.
 */
public class SelectUnlimitedDialog extends DialogFragment
{
	public static SelectUnlimitedDialog newInstance() 
	{
		SelectUnlimitedDialog frag = new SelectUnlimitedDialog();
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

		final List<String> data = new ArrayList<String>();
		data.add(ctx.getString(R.string.unlim_nights));
		data.add(ctx.getString(R.string.unlim_weekends));
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.settings_row, data);
		ls.setAdapter(adapter);
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) 
			{
				try
				{
					// SetUnlimitedDialog tells the two apart by the label passed in.
					SetUnlimitedDialog dialog = SetUnlimitedDialog.newInstance(data.get(position));
					dialog.show(getFragmentManager(), "set_unlimited");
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
			}
		});

		builder.setView(view);
		builder.setTitle(ctx.getString(R.string.unlim_night_weekend));
		AlertDialog alert = builder.create();
		// Touching outside the list does not close it.
		alert.setCanceledOnTouchOutside(false);
		return alert;
    }
}
