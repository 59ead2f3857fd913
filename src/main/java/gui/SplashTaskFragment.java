package gui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvotia.usagemonitor.R;

/**
 * Progress dialog for the splash screen's background task.
 */
public class SplashTaskFragment extends DialogFragment {
	private SplashScreen.GetData mTask;
	
	private ProgressBar bar = null;
    private TextView text = null;
    private int progress, total;
    
    /**
     * Call before the fragment is created, because onCreate starts the task; the task is linked
     * back to this fragment.
     */
    public void setTask(SplashScreen.GetData task) {
    	mTask = task;
    	mTask.setFragment(this);
    }
    // In order to set the context of the Activity the Task will eventually need.
    public void setContext(Context context, int toDo, boolean call, boolean sms, boolean all) { mTask.setContext(context, toDo, call, sms, all); }
    public void setContext(Context context, int toDo, boolean call, boolean sms, boolean callSaveRestore, boolean smsSaveRestore, boolean importCall, boolean importSMS)
    { mTask.setContext(context, toDo, call, sms, callSaveRestore, smsSaveRestore, importCall, importSMS); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this Fragment across configuration changes.
        setRetainInstance(true);
        // A retained fragment is not re-created on rotation, so the task executes only once.
        if (mTask != null) mTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_task, container);
        
        bar = (ProgressBar) v.findViewById(R.id.progressbar);
		text = (TextView) v.findViewById(R.id.progresscountertext);
		getDialog().setTitle("Loading");
		getDialog().setCanceledOnTouchOutside(false);
        return v;
    }

    @Override
    public void onDestroyView() {
    	// Clearing the dismiss message keeps a retained dialog from being dismissed when its view
    	// is destroyed. Any errors here are ignored.
    	try{if (getDialog() != null && getRetainInstance()){
    		getDialog().setDismissMessage(null);
    		bar.setMax(total);
    		bar.setProgress(progress);
    		}
    	}catch(Exception e){}
        super.onDestroyView();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        //Stop the task once the dialog is gone
        if (mTask != null) mTask.cancel(false);
        //Tell the target fragment the dialog was cancelled, unless the task had finished
        if (mTask != null && getTargetFragment() != null) getTargetFragment().onActivityResult(0, Activity.RESULT_CANCELED, null);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // This is a little hacky, but we will see if the task has finished while we weren't
        // in this Activity, and then we can dismiss ourselves.
        if (mTask == null) dismiss();
    }
    
    /**
     * This touches views, so call it on the main thread and not after taskFinished, which nulls
     * bar and text.
     */
    public void updateProgress(int value) {
    	progress=value;
    	bar.setProgress(value);
    	text.setText(value+"/"+total);
    }
    /**
     * total is set first so the counter starts as "0/max".
     */
    public void setProgressBar(int max, String title) {
    	total = max;
    	bar.setMax(max);
    	getDialog().setTitle(title);
    	updateProgress(0);
    }
    public void taskFinished() {
        // If not resumed, onResume sees the null task and dismisses then.
        if (isResumed()) dismiss();
        
        text = null; bar = null;
        mTask = null;
        if (getTargetFragment() != null) getTargetFragment().onActivityResult(0, Activity.RESULT_OK, null);
    }
}
