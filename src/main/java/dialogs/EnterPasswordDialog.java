/*
 * Asks for the existing password and compares it with the value stored under the "password"
 * preference, after decoding it through StringEncryption. It follows the same pattern as password
 * creation: onCreateDialog inflates the field and buttons, and onStart takes over the OK button. A
 * blank or wrong entry shows a toast and leaves the dialog open. An optional listener hears true
 * after a match and false on Cancel.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selvotia.usagemonitor.R;

import security.StringEncryption;

public class EnterPasswordDialog extends DialogFragment
{

    private Context ctx;
    private EditText pwd;

    /**
     * Optional; while it is null, results are not reported.
     */
    protected OnEnterPasswordDialogClickedListener callback = null;

    public interface OnEnterPasswordDialogClickedListener
    {
        void onDialogClicked(boolean valid);
    }

    public void setOnDialogClickedListener(OnEnterPasswordDialogClickedListener listener)
    {
        callback = listener;
    }

    public static EnterPasswordDialog newInstance()
    {
        EnterPasswordDialog frag = new EnterPasswordDialog();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ctx = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.enter_password, null);

        pwd = (EditText) view.findViewById(R.id.txtincog_enterpassword);

        // The placeholder is needed so that getButton in onStart finds a positive button to take
        // over.
        builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                //Empty for now because we override the button later
            }
        }).setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if (callback != null) callback.onDialogClicked(false);
            }
        });

        builder.setView(view);
        builder.setTitle(ctx.getString(R.string.enter_password));

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        return alert;
    }

    @Override
    public void onStart()
    {
        super.onStart(); //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null)
        {
            // The stored password is read again on each click, not once when the dialog opens.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // Replacing the button's View listener stops the automatic dismiss, so the dialog
            // stays up after a failed attempt.
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String value1 = pwd.getText().toString();

                    // Blank input is rejected before anything is decoded.
                    if (value1.isEmpty())
                    {
                        Toast.makeText(ctx, ctx.getString(R.string.field_blank), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        StringEncryption se = new StringEncryption();
                        // The comparison is exact and case-sensitive against the decoded stored
                        // value.
                        if (!value1.equals(se.Decode(prefs.getString("password", ""))))
                        {
                            Toast.makeText(ctx, ctx.getString(R.string.password_does_not_match), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Only a match notifies true and closes the dialog.
                            if (callback != null) callback.onDialogClicked(true);
                            dismiss();
                        }
                    }
                }
            });
        }
    }
}
