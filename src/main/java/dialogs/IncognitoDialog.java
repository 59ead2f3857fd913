/*
 * Toggles incognito mode, stored as the "isincog" preference, but only after a password step. OK
 * opens CreatePasswordDialog when no password is stored yet, or EnterPasswordDialog otherwise.
 * When that child dialog reports success, RunValid saves the toggle, reloads MainActivity and
 * closes this dialog. prefs is set in onCreateDialog and the editor in onStart, so RunValid relies
 * on both having run.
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
import android.widget.Button;
import android.widget.ToggleButton;

import com.selvotia.usagemonitor.R;

import gui.MainActivity;

public class IncognitoDialog extends DialogFragment{
    private Context ctx;
    /**
     * Holds the pending choice; nothing is saved until a password step succeeds.
     */
    private ToggleButton tb;
    private SharedPreferences prefs;
    private SharedPreferences.Editor edit;

    public static IncognitoDialog newInstance(){
        return new IncognitoDialog();
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){

        ctx = getActivity();

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.incognito, null);

		tb = (ToggleButton) view.findViewById(R.id.incogtoggle);

        // Starts from the saved state, off when it was never set.
        tb.setChecked(prefs.getBoolean("isincog",false));

		// The placeholder makes AlertDialog create the positive button that onStart takes over.
		builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Empty for now because we override the button later
			}
		}).setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                //fall back to default button behavior, 'dismissing' the dialog
			}
		});
				
		builder.setView(view);
		builder.setTitle(ctx.getString(R.string.incog_mode));
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
		return alert;
	}

    @Override
    public void onStart(){
        super.onStart(); //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        AlertDialog d = (AlertDialog)getDialog();
        if(d != null)
        {
            edit = prefs.edit();
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // The button's own View listener replaces the default dismiss, so this dialog stays
            // open behind the password prompt.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pw = prefs.getString("password","not here");
                    if(pw.equals("not here")) //not here means password has not been set yet
                    {
                        CreatePasswordDialog dialog = new CreatePasswordDialog();
                        dialog.show(getFragmentManager(), "create_password");
                        // A false result from Cancel changes nothing and leaves this dialog open
                        // for another try.
                        dialog.setOnDialogClickedListener(new CreatePasswordDialog.OnCreatePasswordDialogClickedListener() {
                            @Override
                            public void onDialogClicked(boolean valid) {
                                if(valid)
                                {
                                    RunValid();
                                }
                            }
                        });
                    }
                    else
                    {
                        EnterPasswordDialog dialog = new EnterPasswordDialog();
                        dialog.show(getFragmentManager(), "enter_password");
                        dialog.setOnDialogClickedListener(new EnterPasswordDialog.OnEnterPasswordDialogClickedListener() {
                            @Override
                            public void onDialogClicked(boolean valid) {
                                if(valid)
                                {
                                    RunValid();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Saves the toggle as it stands when the password step succeeds. It then reloads the host if
     * it is a MainActivity and closes this dialog.
     */
    protected void RunValid(){
        edit.putBoolean("isincog", tb.isChecked());
        edit.commit();
        FragmentActivity activity = getActivity();
        if(activity instanceof MainActivity){
            ((MainActivity)activity).Reload();
        }

        dismiss();
    }
}
