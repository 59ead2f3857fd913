/*
 * Shows a header with the current usage cycle's range and days remaining, followed by one list row
 * each for calls, data and SMS. On each resume, SetData reads the cycle settings from shared
 * preferences and fills the header through CheckCycle. It then starts a LoadRows task that queries
 * GetValues in the background, from the cycle start up to now. The task hands the three rows to
 * the list adapter. The instance is retained, so a running task survives a configuration change
 * and is reattached in onCreateView.
 */
package gui;

import adapters.LayoutMeasure;
import adapters.OverviewHolder;
import adapters.OverviewListAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvotia.usagemonitor.R;

import getters.CheckCycle;
import getters.GetValues;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OverviewFragment extends ListFragment {
	private static final String TAG="Call SMS Data";
	private Context ctx;

	private ListView lv;
	private GetValues getValues;
	private OverviewListAdapter adapter;
	/**
	 * Survives configuration changes because of setRetainInstance.
	 */
	private LoadRows task;
	private View header;
	private TextView txtRange, txtDays;
	private SharedPreferences prefs;
	/**
	 * Query window: date1 is the cycle start, date2 the moment SetData ran.
	 */
	private long  date1, date2;
	private int cycleType;
	private int mDay;
	private CheckCycle checkCycle;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		ctx = getActivity();
		View fragView = inflater.inflate(R.layout.overview_list, null);
		getValues = new GetValues(getActivity().getApplicationContext());
		header = getActivity().getLayoutInflater().inflate(R.layout.overview_layout, null);
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);


		// Only a retained instance already holds a task here, so it is pointed at this fragment
		// again.
		if(task!=null){
			task.detach();
			task.attach(this);
			Log.v(TAG, "attaching Overview");
		}

		txtRange = (TextView)header.findViewById(R.id.txtrange);
		txtDays = (TextView)header.findViewById(R.id.txtremaining);

		return fragView;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The header is added while no adapter is set, then the adapter is set again; it starts
		// with no rows until LoadRows fills it.
		setListAdapter(null);
		if(header!=null)getListView().addHeaderView(header);
		adapter = new OverviewListAdapter(ctx, null);

		setListAdapter(adapter);
		lv = getListView();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		FragmentActivity a = getActivity();

		if(a instanceof MainActivity){
			((MainActivity) a).ChangePage(position);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		try{
			SetData();
		}
		catch(Exception e){
		}
	}

	@Override
	public void onStop(){
		// SetData builds a new CheckCycle on the next resume.
		if(checkCycle!=null){
			checkCycle.onDestroy();
			checkCycle = null;
		}
		super.onStop();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();

		Log.v(TAG, "overview destroy");
		adapter = null;
		if(getValues!=null){
			getValues.onDestroy();
			getValues = null;
		}
		if(task!=null){
			// A load still running would deliver to the views nulled here.
			task.cancel(false);
			task.onDestroy();
			task = null;
		}
		lv = null;
		txtRange = null;
		txtDays = null;
		prefs = null;
		ctx = null;
	}

	/**
	 * Reads the cycle settings, fills the header and starts loading the rows
	 */
	public void SetData(){

		//CheckCycle gives the cycle start date, range and remaining days
		try{
			checkCycle = new CheckCycle();
			// When unset, the cycle type defaults to 2 and the start day to 1.
			cycleType = prefs.getInt("cycletype", 2);
			mDay = prefs.getInt("startcycle", 1);
			checkCycle.GetCycle(cycleType, mDay, ctx);
			txtRange.setText(checkCycle.range);
			txtDays.setText(ctx.getString(R.string.days_remaining)+" "+checkCycle.DaysRemaining());

			date1 = checkCycle.calStart.getTimeInMillis();
			date2 = Calendar.getInstance().getTimeInMillis();
			task = new LoadRows(date1, date2, this);
			// SERIAL_EXECUTOR runs loads one at a time, so a load started by a later resume waits
			// for the earlier one.
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, null);
		}
		catch (Exception e){
			Log.e(TAG, e.toString());
		}

	}
	/**
	 * As an inner class it reads the fragment's prefs, getValues, header, lv and adapter directly;
	 * `of` only supplies the activity for the dialog.
	 */
	private class LoadRows extends AsyncTask<Void, Integer, List<OverviewHolder>>{
		public OverviewFragment of;
		ProgressDialog dialog;
		private long date1, date2;
		private long starttime;

		public LoadRows(long date1, long date2, OverviewFragment of){
			this.date1 = date1;
			this.date2 = date2;
			attach(of);
		}
		@Override
		protected void onPreExecute(){
			starttime = System.currentTimeMillis();
			Log.v(TAG, "Overview Async");

			dialog = new ProgressDialog(of.getActivity());
			dialog.setMessage(ctx.getString(R.string.please_wait));
			// The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
			dialog.setCancelable(false);

			dialog.show();
		}
		@Override
		protected List<OverviewHolder> doInBackground(Void... params) {
			List<OverviewHolder> rows = new ArrayList<OverviewHolder>();

			boolean validlimit, unlimited;

			// Builds three rows in order, and i becomes each row's type: 0 calls, 1 data, 2 SMS. A
			// failed query is logged and the row is still added, with in and out left at 0 unless
			// set before the failure.
			for(int i=0; i<3; i++){

				long in = 0;
				long out = 0;
				long limit = 0;

				validlimit = false;

				switch(i){

					//Declare Call limit
					case 0:
						try{
							int pulseduration = prefs.getInt("pulselimit", 0);
							unlimited = prefs.getBoolean("unlimitedincall", true);
							limit = prefs.getInt("calllimit", -1);
							// An unset limit (-1) or 0 means no limit, so the full durations are
							// used. With a positive limit, the Exclude queries take the pulse
							// duration, and incoming stays 0 while unlimitedincall is true.
							validlimit = limit>0;
							if(validlimit){
								if(unlimited==false) in = getValues.InCallExclude(pulseduration, date1, date2);
								out = getValues.OutCallExclude(pulseduration, date1, date2);
							}
							else{
								in = getValues.InCallDuration(date1, date2);
								out = getValues.OutCallDuration(date1, date2);
							}
						} catch( Exception e){
							e.printStackTrace();
							Log.e(TAG, e.toString());
						}

						break;
					case 1:
						try{
							// Data has no limit check; the limit goes into the row as read, or -1
							// when unset.
							limit = prefs.getInt("datalimit", -1);

							in = getValues.GetInData(date1, date2);
							out = getValues.GetOutData(date1, date2);
						} catch (Exception e){
							e.printStackTrace();
							Log.e(TAG,e.toString());
						}

						break;

					case 2:
						try{
							unlimited = prefs.getBoolean("unlimitedinsms", true);
							limit = prefs.getInt("smslimit", -1);

							// Same rule as for calls: with a positive limit, incoming SMS stays 0
							// unless unlimitedinsms is false.
							validlimit = limit>0;
							if(validlimit){
								if(unlimited==false) in = getValues.GetInSMSExclude(date1, date2);
								out = getValues.GetOutSMSExclude(date1, date2);
							}
							else{
								in = getValues.GetInSMSCount(date1, date2);
								out = getValues.GetOutSMSCount(date1, date2);
							}
						} catch (Exception e){
							e.printStackTrace();
							Log.e(TAG,e.toString());
						}
						break;
				}
				rows.add(new OverviewHolder(in, out, limit, i));
			}
			return rows;
		}
		@Override
		protected void onPostExecute(List<OverviewHolder> results){
			try{
				if(dialog.isShowing()) dialog.dismiss();
				dialog = null;
			}catch(IllegalArgumentException ex){}

			int headerHeight = header.getHeight();
			int arr[] = new int[2];
			int listViewHeight=0;
			lv.getLocationInWindow(arr);
			// The height left for the rows below the header; for example, a LayoutMeasure.height
			// of 1200 and a header of 300 give 900.
			listViewHeight = LayoutMeasure.height-headerHeight;

			adapter.Update(results, listViewHeight);
			Log.v(TAG, "Overview Async took "+(System.currentTimeMillis()-starttime)+"ms");
			// This calls the task's own onDestroy, which only drops the fragment reference.
			onDestroy();
		}
		public void attach(OverviewFragment of){
			this.of = of;
		}
		public void detach(){
			of = null;
		}
		public void onDestroy(){
			of = null;
		}
	}
}
