/*
 * Shows mobile data usage for a chosen time range. On resume it builds a CheckCycle from the saved
 * cycle type and start day, picks the range from MainActivity.option, and starts a LoadRows task
 * on the serial executor. The task reads the saved limit and totals incoming and outgoing bytes
 * for both the range and the billing cycle. When the breakdown is on and incognito is off, it also
 * builds per-uid rows. Back on the UI thread, SetValues fills the header and progress bar and
 * redraws either a cumulative time chart (limit above zero) or an incoming/outgoing pie, and then
 * the adapter gets the rows.
 */
package gui;

import adapters.LayoutMeasure;
import adapters.UIDHolder;
import adapters.UIDListAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvotia.usagemonitor.R;

import getters.CheckCycle;
import getters.GetValues;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class DataFragment extends ListFragment
{
	private static final String TAG = "Call SMS Data";
	
	private UIDListAdapter adapter;
	private View header;
	private GetValues getValues;
	private CheckCycle checkCycle;
	/**
	 * cycleType and mDay come from the preferences "cycletype" (default 2) and "startcycle"
	 * (default 1). limit is the data limit in MB as read by the task: -1 means none is saved, 0
	 * shows as unlimited, and above 0 switches on the time chart.
	 */
	private int cycleType, limit, mDay;
	/**
	 * showBreakdown toggles the per-app rows. showBtnPressed makes the next task keep the totals
	 * it already holds. isDestroying stops the task's per-uid loop once the fragment goes away.
	 */
	private boolean isDestroying = false, showBreakdown = false, showBtnPressed = false;
	private TextView txtHead, txtIn, txtOut, txtTotal, txtLimitUsage;
	private Button btnShow;
	private DefaultRenderer renderer;
	private XYMultipleSeriesRenderer mRenderer;
	private XYMultipleSeriesDataset mDataset;
	private GraphicalView mChartView;
	private LinearLayout layout;
	private LoadRows task;
	private CategorySeries categorySeries;
	private TimeSeries time_series;
	/**
	 * inData and outData cover date1 to date2, while cycleInData and cycleOutData cover the whole
	 * billing cycle and drive the limit bar. full is inData plus outData. date1 and date2 are
	 * epoch millis and stay 0 until GetData runs.
	 */
	private long inData = 0, cycleInData = 0, outData = 0, cycleOutData = 0, full, date1 = 0, date2 = 0;
	/**
	 * limitSet picks the time chart over the pie. isPie and isTime mark the chart kind to leave,
	 * so switching kinds rebuilds the renderer.
	 */
	private boolean limitSet = false, isPie=false, isTime = false;
	private Context ctx;
	private ProgressBar progressBar;
	private SharedPreferences prefs;
	private NumberFormat nf;
	
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// The instance survives rotation, so task, the dates and the totals persist while views
		// are re-inflated in onCreateView.
		setRetainInstance(true);
    }
		
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	ctx = getActivity();
    	
    	View fragView = inflater.inflate(R.layout.result_list, null);
		
    	getValues = new GetValues(getActivity().getApplicationContext());
		header = getActivity().getLayoutInflater().inflate(R.layout.result_layout,null);

    	prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
    	// After a rotation the retained fragment may still own a running task, and re-attaching
    	// points its df at this fragment again.
    	if(task != null)
		{
			task.detach();
			task.attach(this);
			Log.v(TAG, "attaching Minutes");
		}
		txtHead = (TextView) header.findViewById(R.id.txtheader);
		txtLimitUsage = (TextView) header.findViewById(R.id.txtlimitusage);
		txtTotal = (TextView) header.findViewById(R.id.txttotal);
		txtIn = (TextView) header.findViewById(R.id.txtincoming);
		txtOut = (TextView) header.findViewById(R.id.txtoutgoing);
		layout = (LinearLayout) header.findViewById(R.id.chart);
		progressBar = (ProgressBar) header.findViewById(R.id.progressbar);
		// Grouped with three decimals, so FormatData(1536) gives "1.500 KB".
		nf = new DecimalFormat("#,##0.000");
		btnShow = (Button) header.findViewById(R.id.btn_breakdown);
		// Each new view starts with the breakdown hidden.
		showBreakdown = false;
		
		try
		{		
			btnShow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Marks the reload as breakdown-only, so doInBackground skips re-querying the
					// totals.
					showBtnPressed = true;
					
					if(!showBreakdown)
					{
						showBreakdown = true;
						btnShow.setText(ctx.getString(R.string.hide_breakdown));
					}
					else
					{
						showBreakdown = false;
						btnShow.setText(ctx.getString(R.string.show_breakdown));
					}
					
					// Reuses the last range's dates. If both are still 0 the task returns null,
					// and onPostExecute only redraws.
					task = new LoadRows(date1,date2,DataFragment.this);
					task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void[]) null);
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
		
        return fragView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The header must be added while no adapter is set, so the adapter is cleared first and
		// set again afterwards.
		this.setListAdapter(null);
			
		if(header != null)
			getListView().addHeaderView(header);
		// Starts with no rows; each finished task passes its list to Update.
		adapter = new UIDListAdapter(ctx, null);
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
	}  
		
	@Override
	public void onResume()
	{
	 	super.onResume();

		try
		{
			// Each resume rebuilds the range and starts a new load. Failures are swallowed here.
			SetData();
		}
		catch(Exception ex)
		{

		}
	}
	
	@Override
	public void onStop()
	{
		if(checkCycle != null)
		{
			checkCycle.onDestroy();
			checkCycle = null;
		}
		
		// Dropping the chart view makes the next SetValues rebuild the renderer and dataset for
		// whichever chart kind is shown.
		mChartView = null;
		categorySeries = null;
		renderer = null;
		time_series = null;
		mDataset = null;
		mRenderer = null;

		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		// Set first so a running doInBackground leaves its per-uid loop at the next row.
		isDestroying = true;
		super.onDestroy();
		Log.v(TAG, "data destroy");
		adapter = null;
		
		if(getValues != null)
		{
			getValues.onDestroy();
			getValues = null;
		}
		
		if(task != null)
		{
			// A load still running would deliver to the adapter nulled here.
			task.cancel(false);
			task.onDestroy();
			task = null;
		}
		txtHead = null;
		txtTotal = null;
		txtIn = null;
		txtOut = null;
		txtLimitUsage = null;
		layout = null;
		progressBar = null;
		prefs = null;
		ctx = null;
	}
	

	/**
	 * Needs prefs and ctx, so it works only between onCreateView and onDestroy. Errors are logged,
	 * not thrown.
	 */
	public void SetData()
	{
		try
		{
			checkCycle = new CheckCycle();
			cycleType = prefs.getInt("cycletype",2);
			mDay = prefs.getInt("startcycle",1);

			//set defaults
			checkCycle.GetCycle(cycleType,mDay,ctx.getString(R.string.data),ctx);
			// The bar restarts at zero; SetValues sets its real max and progress once the load
			// finishes.
			progressBar.setProgress(0);
			CheckOptions(checkCycle);
		}
		catch(Exception e)
		{
			Log.e(TAG, e.toString());
		}
	}
	
    /**
     * Runs on the UI thread from onPostExecute, after the task has set limit, limitSet and the
     * byte totals.
     */
    private void SetValues()
    {
    	try
    	{	
    		if(limitSet)
    		{ 
    			progressBar.setVisibility(View.VISIBLE);
    			double totalData = cycleInData + cycleOutData;

    			// Above 1 MB the bar works in MB and is clamped at the limit. For example, a 500
    			// MB limit with 300 MB used gives max 500, progress 300 and the label
    			// "300.000/500".
    			if(totalData > 1048576d) //if over 1 MB
    			{
	    			progressBar.setMax(limit); 
    				
	    			totalData = totalData/1048576d;
		    		
	    			if(totalData < limit)
	    				progressBar.setProgress((int)totalData);
	    			else
	    				progressBar.setProgress(limit);
	    			
	    			txtLimitUsage.setText(nf.format(totalData) + "/" + limit); //MB
    			}
    			else
    			{
    				progressBar.setMax((int) Math.min(limit*1048576L, Integer.MAX_VALUE)); //MB limit, but bytes for cycle; capped within int from 2048 MB
    				// Below 1 MB both values are bytes. For example, 524288 bytes against a 500 MB
    				// limit gives progress 524288 of 524288000.
    				progressBar.setProgress((int)totalData);
    				
    				totalData = totalData/1048576d;
    				txtLimitUsage.setText(nf.format(totalData) + "/" + limit); //MB
    			}

    			// The XY renderer and dataset are built when no chart exists yet or the pie was
    			// last shown, and the pie objects are released.
    			if(mChartView == null || isPie)
	        	{
        			buildXYRenderer();
	        		
	        		isPie = false;
	        		renderer = null;
	        		categorySeries = null;
	        	}
    			
		    	fillData();
    		}
    		else
    		{
    			limitSet = false;
    			// isPie tells the next time-chart pass to rebuild its renderer.
    			isPie = true;
    			
    			// -1 is the preference default, meaning no limit is saved; 0 shows as unlimited.
    			if(limit == -1)
    				txtLimitUsage.setText(ctx.getString(R.string.limit_not_set));
    			else if(limit == 0)
    				txtLimitUsage.setText(ctx.getString(R.string.unlimited));

    			// The pie uses the range totals, not the cycle totals, and is titled with
    			// CheckCycle's graphHead.
    			categorySeries = Data(inData,outData,checkCycle.graphHead);
    			
    		    // isTime is set by the task whenever a limit exists, so a pie after a time chart
    		    // gets a fresh renderer.
    		    if (mChartView == null || isTime) 
    			{    		
    		    	renderer = buildCategoryRenderer(new int[] {Color.RED,Color.BLUE}); 
    		    	
    		    	isTime = false;
     	    		mDataset = null; 
    		    	mRenderer = null;
    		    	time_series = null;
    			}
    		}
    		
			txtHead.setText(checkCycle.head);    			
			// The header texts always show range totals, even when the bar shows cycle totals.
			txtTotal.setText(ctx.getString(R.string.total_data) + ": " + FormatData(inData+outData));
			txtIn.setText(ctx.getString(R.string.total_incoming_data) + ": " + FormatData(inData));
			txtOut.setText(ctx.getString(R.string.total_outgoing_data) + ": " + FormatData(outData));
	    	
	    	Reload();
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		Log.e(TAG, ex.toString());
    	}
    }
    
    /**
     * Builds a cumulative line in MB. It starts with a zero point at date1, then adds one point
     * per day carrying that day's bytes from GetValues.GetData added to the running sum. On
     * today's date it adds a point stamped now and stops.
     */
    @SuppressWarnings("deprecation")
	private void fillData()
    {
		try
		{
			// Only one series is kept, so removing index 0 clears the previous run's line.
			if(mDataset.getSeriesCount() != 0) //clear any series
			{
				mDataset.removeSeries(0);
			}
			
			time_series = new TimeSeries(ctx.getString(R.string.data_usage)); 
			mDataset.addSeries(time_series);
			//get the start and end dates from the date1 and date2 long values.
			Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(date1); //calendar for cycle start
			Calendar cal1 = Calendar.getInstance(); cal1.setTimeInMillis(date2); //calendar for cycle end
			Calendar dateNow = Calendar.getInstance(); //calendar to today
				
			int day = cal.get(Calendar.DAY_OF_MONTH);

			int thisDay = dateNow.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int thisMonth = dateNow.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			int thisYear = dateNow.get(Calendar.YEAR);
			long total = 0;
			
			// Counts whole days. For example, a start on the 1st and an end on the 30th gives 29,
			// so the loop below runs 30 times, c = 0 to 29.
			int days = Days.daysBetween(new DateTime(cal.getTimeInMillis()), new DateTime(cal1.getTimeInMillis())).getDays();

			time_series.add(new Date(cal.getTimeInMillis()),0); //initial point (to get line to start at 0)
			
			if(day == thisDay && month == thisMonth && year == thisYear) //if all the data values are today's date
			{
				total += getValues.GetData(day,month,year);
				time_series.add(new Date(dateNow.getTimeInMillis()),((double)total/1048576)); 
			}
			else
			{
				//change the time from 12am to 11:59pm, since these are end dates
				cal.set(Calendar.HOUR_OF_DAY, 23); cal.set(Calendar.MINUTE, 59); cal.set(Calendar.SECOND, 59); cal.set(Calendar.MILLISECOND, 999);
			
				// days is 0 when the end is less than a full day after the start, so only one
				// point is added, for the start day.
				if(days != 0)
				{
					for(int c=0;c<=days;c++)
					{
						day = cal.get(Calendar.DAY_OF_MONTH);
						month = cal.get(Calendar.MONTH);
						year = cal.get(Calendar.YEAR);	
						
						if(day == thisDay && month == thisMonth && year == thisYear)
						{
							//last value uses the numbers from today
							total += getValues.GetData(day,month,year);
							time_series.add(new Date(dateNow.getTimeInMillis()),((double)total/1048576)); 
							// Returning skips the days after today, which have no usage yet.
							return; //avoid any further processing of the graph
						}
						else
						{
							total += getValues.GetData(day,month,year);
							time_series.add(new Date(cal.getTimeInMillis()),((double)total/1048576)); //which ever dates it ends up going to, turn it into MB
						}
						cal.add(Calendar.DATE, 1); 
					}
				}
				else //edge case where day/month match, but not total date2
				{
					total += getValues.GetData(day,month,year);
					time_series.add(new Date(cal.getTimeInMillis()),((double)total/1048576)); //which ever dates it ends up going to, turn it into MB
				}
			}	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.e(TAG, ex.toString());
		}
    }
    
    /**
     * Two slices, incoming then outgoing, in raw bytes. The title joins the total-data label with
     * the range text.
     */
    private CategorySeries Data(double in, double out, String when)
    {
        CategorySeries cS = new CategorySeries(ctx.getString(R.string.total_data) + ": " + when);
        cS.add(ctx.getString(R.string.incoming_data), in);
        cS.add(ctx.getString(R.string.outgoing_data), out);
        
		return cS;
    }
    
    private void buildXYRenderer()
    {
    	mDataset = new XYMultipleSeriesDataset();
		mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.setYAxisMin(0);
		            
    	// Text sizes step by screen: height under 480 gets small, otherwise width under 800 gets
    	// medium, otherwise large.
    	if(LayoutMeasure.height < 480)
    	{
    		mRenderer.setAxisTitleTextSize(10);
    		mRenderer.setChartTitleTextSize(15);
    		mRenderer.setLabelsTextSize(10);
    		mRenderer.setLegendTextSize(10);
    		mRenderer.setPointSize(1);
    	}
    	else if(LayoutMeasure.width < 800)
    	{
    		mRenderer.setAxisTitleTextSize(20);
    		mRenderer.setChartTitleTextSize(25);
    		mRenderer.setLabelsTextSize(15);
    		mRenderer.setLegendTextSize(20);
    		mRenderer.setPointSize(2);
    	}
    	else
    	{
    		mRenderer.setAxisTitleTextSize(30);
    		mRenderer.setChartTitleTextSize(35);
    		mRenderer.setLabelsTextSize(25);
    		mRenderer.setLegendTextSize(30);
    		mRenderer.setPointSize(3);
    	}
    	
    	XYSeriesRenderer r = new XYSeriesRenderer();
    	r.setColor(Color.GREEN);
    	r.setPointStyle(PointStyle.CIRCLE);
    	r.setFillPoints(true);
    	r.setLineWidth(2);
    	
    	 mRenderer.setChartTitle(ctx.getString(R.string.data_usage));
         mRenderer.setXTitle(ctx.getString(R.string.days));
         mRenderer.setYTitle(ctx.getString(R.string.data));
         mRenderer.setYLabelsAlign(Paint.Align.LEFT);
         mRenderer.setShowLegend(false);
         mRenderer.addSeriesRenderer(r);
         mRenderer.setPanEnabled(false,false);
         mRenderer.setInScroll(false);
         mRenderer.setClickEnabled(false);
         mRenderer.setSelectableBuffer(20);
    }

    /**
     * Adds one SimpleSeriesRenderer per colour in order, so red colours the first slice (incoming)
     * and blue the second (outgoing). It also stores the renderer in the field, not just returns
     * it.
     */
    protected DefaultRenderer buildCategoryRenderer(int[] colors) 
    {
        renderer = new DefaultRenderer();
        
        for (int color : colors) 
        {
          SimpleSeriesRenderer r = new SimpleSeriesRenderer();
          r.setColor(color);
          renderer.addSeriesRenderer(r);
        }
        
    	if(LayoutMeasure.height < 480)
    		renderer.setLegendTextSize(10);
    	else if(LayoutMeasure.width < 800)
    		renderer.setLegendTextSize(20);
    	else
    		renderer.setLegendTextSize(30);
    	
    	renderer.setShowLabels(false);
    	renderer.setPanEnabled(false);
    	renderer.setInScroll(false);
    	
        return renderer;
      }
    
    /**
     * Creates a new chart view on every load and replaces whatever the chart layout held. It needs
     * the activity attached.
     */
    private void Reload()
    {
    	//calculate screen height for graph height
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
    	    
    	if(limitSet)
    	{
			// The Y max equals the limit in MB, so the line reaches the top when usage hits the
			// limit.
			mRenderer.setYAxisMax(limit);
			// "dd" labels the X axis with day of month.
			mChartView = ChartFactory.getTimeChartView(ctx, mDataset, mRenderer,"dd"); //get chart
			layout.setBackgroundColor(Color.BLACK); //without this, chart won't show.
    	}
    	else
    	{		    
    		// The pie background follows the theme's colorBackground, with a fixed fallback colour
    		// if the attribute is missing.
    		TypedArray array = getActivity().getTheme().obtainStyledAttributes(new int[] { android.R.attr.colorBackground, android.R.attr.textColorPrimary});
    		int backgroundColor = array.getColor(0, 0xFF00FF);
    		array.recycle();

        	mChartView = ChartFactory.getPieChartView(ctx, categorySeries, renderer); //get chart
			layout.setBackgroundColor(backgroundColor); //without this, chart won't show.
    	}
    	
    	// The chart is at least a third of the screen height in pixels; for example, 1920 gives
    	// 640.
    	mChartView.setMinimumHeight(height/3);
        layout.removeAllViews();
	    layout.addView(mChartView);
    	
    	// In incognito the button is hidden and disabled, matching the task, which skips the
    	// per-uid query then.
    	boolean isIncog = prefs.getBoolean("isincog", false);
		
		if(!isIncog)
		{
	    	btnShow.setEnabled(true);
	    	btnShow.setVisibility(View.VISIBLE);
		}
		else
		{
	    	btnShow.setEnabled(false);
	    	btnShow.setVisibility(View.GONE);
		}
    }
    
	/**
	 * Uses binary units with strict thresholds, so exactly 1024 bytes prints "1,024.000 Bytes" and
	 * 1025 prints "1.001 KB".
	 */
	private String FormatData(double num)
	{
		if(num > 1073741824d) //if data usage is over one gigabyte
		{
	    	num/=1073741824d;
	    	return nf.format(num) + " GB";
		}
		else if(num > 1048576d) //megabyte
		{
	    	num/=1048576d;
	    	return nf.format(num) + " MB";
		}
		else if(num > 1024d) //kilobyte
		{
			num/=1024d;
			return nf.format(num) + " KB";
		}
		else
		{
			return nf.format(num) + " Bytes";
		}
	}

  	private void CheckOptions(CheckCycle checkCycle)
    {
    	// Ranges that end now pass a fresh Calendar, so they reach the present moment. Any other
    	// option value starts no task.
    	switch(MainActivity.option) //which time range option was picked
    	{
     	    case 0: //Current Cycle (default)
	        	checkCycle.GetCycle(cycleType,mDay,ctx.getString(R.string.data),ctx); //call to checkcycle to set calstart, calend, and graph and head
                GetData(checkCycle.calStart,Calendar.getInstance());
	        	break;
	        case 1:	//Last cycle
	        	checkCycle.LastCycle(ctx.getString(R.string.data));
	        	GetData(checkCycle.cal,checkCycle.cal1);
	        	break;
	        case 2:	//Today
	        	checkCycle.Today(ctx.getString(R.string.data));
	        	GetData(checkCycle.cal,Calendar.getInstance());
	        	break;
	        case 3:	//Yesterday
	        	checkCycle.Yesterday(ctx.getString(R.string.data));
	        	GetData(checkCycle.cal,checkCycle.cal1);
	        	break;
	        case 4:	//Last week
	        	checkCycle.Week(ctx.getString(R.string.data));
	        	GetData(checkCycle.cal,Calendar.getInstance());
	        	break;
	        case 5: //Two weeks
	        	checkCycle.TwoWeeks(ctx.getString(R.string.data));
	        	GetData(checkCycle.cal,Calendar.getInstance());
	        	break;
	        case 6: //Previous Month
	        	checkCycle.PreviousMonth(ctx.getString(R.string.data));
	        	GetData(checkCycle.cal,checkCycle.cal1);
	        	break;
	        case 7: //Current Month
	        	checkCycle.CurrentMonth(ctx.getString(R.string.data));
	        	GetData(checkCycle.cal,Calendar.getInstance());
	        	break;
	        case 8://custom date
	        	checkCycle.CustomDate(ctx.getString(R.string.data));
	        	GetData(checkCycle.cal,checkCycle.cal1);
	        	break;
    	}
    }
    
    /**
     * The totals are zeroed before the task starts, so nothing from the previous range remains if
     * the task stops early.
     */
    private void GetData(Calendar c1, Calendar c2) // two date params for getting data between two specific dates.
    {
		//reset global values for each rotation
    	inData = 0;
		outData = 0;
		cycleInData = 0;
		cycleOutData = 0;

		date1 = c1.getTimeInMillis(); //initialize global variables
		date2 = c2.getTimeInMillis();

		// SERIAL_EXECUTOR runs loads one at a time, so a button press and a resume cannot
		// interleave writes to the shared totals.
		task = new LoadRows(date1,date2,DataFragment.this);
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void[]) null);
	}
	
    /*asynctask that gets the mobile data usage totals between date1 and date2,
     *  and optionally the per-app breakdown.*/
	private class LoadRows extends AsyncTask<Void, Integer, List<UIDHolder>>
	{
		/**
		 * Private copies of the range, so a later GetData that changes the outer date1 and date2
		 * does not affect this run.
		 */
		private long date1,date2;
		private ProgressDialog dialog;
		/**
		 * Used only to reach the activity for the dialog; attach and detach swap it across
		 * rotations.
		 */
		public DataFragment df;
		long currentTimeMillis;
		
		public LoadRows(long date1, long date2, DataFragment df)
		{
			this.date1 = date1;
			this.date2 = date2;
			attach(df);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute()
		{
			currentTimeMillis = System.currentTimeMillis();
			
			Log.v(TAG,"Data Async");
			
			// A non-cancellable dialog blocks the screen until onPostExecute dismisses it.
			dialog = new ProgressDialog(df.getActivity());
			dialog.setMessage(ctx.getString(R.string.please_wait));
			dialog.setCancelable(false);
			dialog.show();
		}

		/**
		 * Writes limit, limitSet, isTime and the byte totals straight into the fragment's fields
		 * for SetValues to read. It returns null when no range is set; otherwise it returns a list
		 * that stays empty unless the breakdown is on.
		 */
		@Override
		protected List<UIDHolder> doInBackground(Void... params)
		{
			long totalUID = 0;
			Cursor cur = null;
			List<UIDHolder> list = null;
			
			if(date1 == 0 && date2 == 0)	//if both dates are equal to zero (uninitialised), don't process.
			{
				return null;
			}

			list = new ArrayList<UIDHolder>();

			try
			{
				boolean isIncog = prefs.getBoolean("isincog", false);
				//set the limit for usage
				limit = prefs.getInt("datalimit", -1);
				
				if(limit > 0)
				{
					limitSet = true;
					isTime = true;
				}
				else
				{
					limitSet = false;
				}
				
				// A breakdown toggle reuses the totals from the previous load.
				if(!showBtnPressed)
				{
					inData = getValues.GetInData(date1,date2); //from the cycle start to cycle end or "current" date
					outData = getValues.GetOutData(date1,date2);
				
					// Cycle totals use the CheckCycle bounds regardless of the chosen range, so
					// the limit bar always tracks the billing cycle.
					cycleInData = getValues.GetInData(checkCycle.calStart.getTimeInMillis(),checkCycle.calEnd.getTimeInMillis()); //from the cycle start to cycle end type date
					cycleOutData = getValues.GetOutData(checkCycle.calStart.getTimeInMillis(),checkCycle.calEnd.getTimeInMillis());
					
					full = inData+outData;
				}
				
				if(!isIncog && showBreakdown)
				{
					cur = getValues.GetAllUID(date1, date2);
					// Each row's first column is a uid.
					cur.moveToFirst();

					while(!cur.isAfterLast() && !isDestroying)
					{				
						int uid = cur.getInt(0);
						String appName = getValues.GetAppName(uid);
						String packageName;

						// GetAppName gives "-1" for a uid with no installed app.
						if(appName.equals("-1"))
						{
							appName = ctx.getString(R.string.uninstalled_app);
							packageName = "Uninstalled App";
						}
						else
							packageName = getValues.GetPackageName(uid);

						long total = getValues.GetUIDData(uid, date1, date2);

						list.add(new UIDHolder(uid, appName, packageName, total));
						totalUID += total;

						cur.moveToNext();
					}
					
					if(!isDestroying) //check for cancellation of adapter
					{
						// Traffic not covered by the listed uids becomes one extra row holding the
						// difference. For example, full of 100 MB with apps summing to 90 MB adds
						// a 10 MB row.
						if(full > totalUID)
							list.add(new UIDHolder(999999, ctx.getString(R.string.google_services),
										"Google Services", full-totalUID));

						// Negating compareTo reverses UIDHolder's natural order.
						Collections.sort(list, new Comparator<UIDHolder>()
						{
							@Override
							public int compare(UIDHolder lhs, UIDHolder rhs)
							{
								return lhs.compareTo(rhs) * -1;
							}
						});
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Log.e(TAG, ex.toString());
			}
			finally
			{
				if(cur != null)
					cur.close();

				// Cleared in finally so the next load recomputes the totals even if this one
				// failed.
				showBtnPressed = false;
			}
			
			return list;
		}
		
		protected void onPostExecute(List<UIDHolder> list)
		{			
			SetValues();			
			
			try
			{
				// dismiss can throw IllegalArgumentException once the dialog's window is gone, as
				// after a rotation; that case is ignored.
				if(dialog.isShowing())
					dialog.dismiss();
				
				dialog = null;
			}
			catch(IllegalArgumentException iae) { }
			
			// Gets a null list when no range was set, and an empty one when the breakdown is off.
			adapter.Update(list, full);
			Log.v(TAG,"Data Async took " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
			// Drops df; the task object is not run again.
			onDestroy();
		}

		public void attach(DataFragment df)
		{
			this.df = df;
		}

		public void detach()
		{
			this.df = null;
		}
		
		public void onDestroy()
		{
			df = null;
		}
	}
}
