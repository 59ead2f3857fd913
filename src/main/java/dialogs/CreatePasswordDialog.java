/*
 * Collects a new password twice, checks it, stores it encoded through StringEncryption under the
 * "password" preference, and reports the outcome to an optional listener. onCreateDialog builds
 * the two fields and the buttons. onStart then replaces the OK button's click handling so that a
 * failed check keeps the dialog open. The listener receives true only after a successful save, and
 * false when Cancel is pressed.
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

public class CreatePasswordDialog extends DialogFragment {

    private Context ctx;
    /**
     * Both fields are set in onCreateDialog and read later by the OK handler installed in onStart.
     */
    private EditText pwd;
    private EditText confirmPwd;

    /**
     * Null until setOnDialogClickedListener is called; each notification checks for null, so the
     * dialog also works without a listener.
     */
    protected OnCreatePasswordDialogClickedListener callback = null;

    public interface OnCreatePasswordDialogClickedListener {
        public void onDialogClicked(boolean valid);
    }

    public void setOnDialogClickedListener(OnCreatePasswordDialogClickedListener listener){
        callback = listener;
    }

    public static CreatePasswordDialog newInstance(){
        CreatePasswordDialog frag = new CreatePasswordDialog();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        ctx = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.create_password, null);

        pwd = (EditText) view.findViewById(R.id.txtincog_createpassword);
        confirmPwd = (EditText) view.findViewById(R.id.txtincog_confirmpassword);

        // A listener must still be passed here so that AlertDialog creates the positive button
        // that onStart looks up.
        builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Empty for now because we overwrite this to allow the validation in onStart later
            }
        }).setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel reports false, then the dialog closes by AlertDialog's default behaviour.
                if (callback != null) callback.onDialogClicked(false);
            }
        });

        builder.setView(view);
        builder.setTitle(ctx.getString(R.string.create_password));
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        return alert;
    }

    @Override
    public void onStart() {
        super.onStart(); //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        AlertDialog d = (AlertDialog) getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and in that case no
        // validation is wired.
        if(d != null){
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final SharedPreferences.Editor edit = prefs.edit();
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // A View listener on the button bypasses AlertDialog's dismiss-on-click, so only the
            // success branch below closes the dialog.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value1 = pwd.getText().toString();
                    String value2 = confirmPwd.getText().toString();

                    // The blank check comes first, so two empty fields report field_blank rather
                    // than a match.
                    if(value1.isEmpty() || value2.isEmpty())
                    {
                        Toast.makeText(ctx, ctx.getString(R.string.field_blank), Toast.LENGTH_LONG).show();
                    }
                    else if(!value1.equals(value2))
                    {
                        Toast.makeText(ctx, ctx.getString(R.string.password_does_not_match), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        StringEncryption se = new StringEncryption();
                        // Only the encoded form is written; EnterPasswordDialog decodes it for
                        // comparison.
                        edit.putString("password", se.Encode(value1));
                        edit.commit();
                        // The listener is told before dismiss is requested.
                        if (callback != null) callback.onDialogClicked(true);
                        dismiss();
                    }
                }
            });
        }
    }
}
