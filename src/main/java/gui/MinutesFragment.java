package gui;

import adapters.LayoutMeasure;
import adapters.MinuteHolder;
import adapters.MinutesListAdapter;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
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

/*This Fragment loads call usage data according to user set cycle*/
public class MinutesFragment extends ListFragment {
	private static final String TAG = "Call SMS Data";
	private static final String[] NAME_PROJECTION = new String[] { "display_name" };
	private static final String[] ID_PROJECTION = new String[] { "_id" };
	private static final int ZERO = 0;

	private LoadRows task;
	private GetValues getValues;

	private LinearLayout layout;
	private Button btnShow;
	private TextView txtHead, txtTotal, txtIn, txtOut, txtLimitUsage;
	private ProgressBar progressBar;

	private SharedPreferences prefs;

	Context ctx;

	// ListView parts
	private View header;
	private MinutesListAdapter adapter;

	// Graphing parts
	private CategorySeries categorySeries;
	private DefaultRenderer renderer;
	private GraphicalView mChartView;
	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer mRenderer;
	private TimeSeries time_series;

	// user custom cycle
	private int cycleType, mDay;
	private CheckCycle checkCycle;

	// call usage related details
	private long inDuration, outDuration, exinDuration, exoutDuration,
			exinDuration1, exoutDuration1;
	private int limit, full;
	private boolean showBreakdown = false, limitSet = false, showBtnPressed = false;
	private boolean isPie = false, isTime = false, isUnlimited = false;
	private long date1 = 0, date2 = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keeps this instance and its fields, including any running task, across a configuration
		// change, so onCreateView can hand that task to the new view
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = getActivity();

		// load the result list layout (this contains header and extra details
		// views)
		View fragView = inflater.inflate(R.layout.result_list, null);

		// initialize class to load the call usage values
		getValues = new GetValues(getActivity().getApplicationContext());

		// load the layout for the header
		header = getActivity().getLayoutInflater().inflate(
				R.layout.result_layout, null);

		// retrieve user preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// retrieves an instance of a previous async task if available (for when
		// screen is rotated)
		if (task != null) {
			// re-points the task at this fragment, whose content resolver is taken from the
			// current activity, before the rebuilt header views are used
			task.detach();
			task.attach(this);
			Log.v(TAG, "attaching Minutes");
		}

		// sets text to header
		txtHead = (TextView) header.findViewById(R.id.txtheader);
		txtLimitUsage = (TextView) header.findViewById(R.id.txtlimitusage);
		txtTotal = (TextView) header.findViewById(R.id.txttotal);
		txtIn = (TextView) header.findViewById(R.id.txtincoming);
		txtOut = (TextView) header.findViewById(R.id.txtoutgoing);

		// used for adding in graph
		layout = (LinearLayout) header.findViewById(R.id.chart);

		// sets limit usage
		progressBar = (ProgressBar) header.findViewById(R.id.progressbar);

		// shows details of call usage (what was used when, who was called etc)
		btnShow = (Button) header.findViewById(R.id.btn_breakdown);

		// a rebuilt view always starts with the breakdown hidden
		showBreakdown = false;
		
		// the extra details button is always clickable; Reload hides it in incognito mode
		try {
			btnShow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// notify the background task that the button to show
					// details has been pressed
					showBtnPressed = true;

					// clicking toggles the showBreakdown boolean flag and
					// changes text in button accordingly
					if (!showBreakdown) {
						showBreakdown = true;
						btnShow.setText(ctx
								.getString(R.string.hide_breakdown));
					} else {
						showBreakdown = false;
						btnShow.setText(ctx
								.getString(R.string.show_breakdown));
					}

					// reload the call usage for the current range
					task = new LoadRows(date1, date2, MinutesFragment.this);
					// SERIAL_EXECUTOR runs one LoadRows at a time, in order of submission;
					// showBtnPressed makes this run skip reloading the totals and only rebuild
					// the breakdown list
					task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, null);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, ex.toString());
		}

		return fragView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// attaches the header, then sets the adapter
		setListAdapter(null);
		// the header is added while no adapter is set, because older ListView versions reject
		// addHeaderView after setAdapter
		if (header != null) {
			getListView().addHeaderView(header);
		}

		// starts with no rows; rows arrive from LoadRows through Update
		adapter = new MinutesListAdapter(ctx, null);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// do nothing here, list item clicks are not handled
	}

	@Override
	public void onResume() {
		super.onResume();

		// check if there is a cycle defined in SharedPREFERENCES, get it, if
		// not, use default cycle
		try {
			// runs on every resume, so returning to the fragment always reloads the selected range
			SetData();
		} catch (Exception ex) {

		}
	}

	@Override
	public void onStop() {
		if (checkCycle != null) {
			checkCycle.onDestroy();
			checkCycle = null;
		}

		// with mChartView null, the next SetValues rebuilds the renderer of whichever chart it
		// shows
		mChartView = null;
		categorySeries = null;
		renderer = null;
		time_series = null;
		mDataset = null;
		mRenderer = null;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.v(TAG, "minutes destroy");
		adapter = null;
		if (getValues != null) {
			getValues.onDestroy();
			getValues = null;
		}

		if (task != null) {
			// a load still running would deliver to the adapter nulled here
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

	// setup the call usage data
	public void SetData() {
		try {
			checkCycle = new CheckCycle();

			// initialize variables, check if there is a cycle defined in
			// SharedPREFERENCES, get it, if
			// so, else use default cycle

			cycleType = prefs.getInt("cycletype", 2);
			// without stored values the cycle type is 2 and the cycle starts on day 1
			mDay = prefs.getInt("startcycle", 1);

			checkCycle.GetCycle(cycleType, mDay,
					ctx.getString(R.string.minutes), ctx);

			progressBar.setProgress(ZERO);

			CheckOptions(checkCycle);

		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	// method sets the call usage data
	private void SetValues() {
		try {
			// if call limit is set
			if (limitSet) {

				// declare progress bar (used to show limit usage)
				progressBar.setVisibility(View.VISIBLE);
				// limit is in seconds here (converted in doInBackground), so bar, progress and
				// total share one unit
				progressBar.setMax(limit);

				// total used when call excluded
				long total = exinDuration + exoutDuration;

				// defines the maximum limit of the progress bar
				// if usage is less than limit then show all usage
				if (total < limit) {
					// the cast is safe only while total is below limit, which is an int
					progressBar.setProgress((int) total);
				}
				// else only limit the progress bar
				else {
					// usage past the limit shows a full bar, e.g. 20000 s against 18000 s
					progressBar.setProgress(limit);
				}

				// set caption for progress bar
				txtLimitUsage.setText((int) (total / 60) + "/" + limit / 60);

				// if there is no data set yet for the graph or to change graph
				// to/from piechart to timechart
				if (mChartView == null || isPie == true) {
					// Setup the XY renderer for the XY line chart
					buildXYRenderer();
					// isPie and isTime record which chart is built, so switching types rebuilds
					// the renderer once and drops the other chart's objects
					isPie = false;

					// set to null only used for piechart
					renderer = null;
					categorySeries = null;
				}

				// fill the data into the Data object
				fillData();
			} else {

				// marks that the pie is built, so the next limited load rebuilds the XY renderer
				isPie = true;
				// if limit cannot be used inform the user about it
				if (limit == -1) {
					// -1 is the stored default meaning no limit was chosen; 0 means unlimited
					txtLimitUsage.setText(ctx
							.getString(R.string.limit_not_set));
				} else if (limit == 0) {
					txtLimitUsage.setText(ctx.getString(R.string.unlimited));
				}

				// add the piechart data to the object
				categorySeries = Data(inDuration,
						outDuration, checkCycle.graphHead);

				// if there is no data set yet for the graph or to change graph
				// to/from timechart to piechart
				if (mChartView == null || isTime == true) {

					// declare the colors of the pie slices
					int[] colors = new int[] { Color.RED, Color.BLUE };
					// slice colours follow the order in Data: red for incoming, blue for outgoing
					renderer = buildCategoryRenderer(colors);
					isTime = false;

					mDataset = null;
					mRenderer = null;
					time_series = null;
				}
			}

			// used to change between total header value depending on whether
			// limit is set & pulse rate
			if (limitSet && MainActivity.isShowBillable) {
				// billable figures are the pulse-adjusted totals for the selected range, loaded
				// only when both flags hold
				txtHead.setText(ctx.getString(R.string.billable) + " "
						+ checkCycle.head);
				txtTotal.setText(ctx.getString(R.string.total_minutes) + ": "
						+ FormatTime(exinDuration1 + exoutDuration1));
				txtIn.setText(ctx.getString(R.string.total_incoming_minutes)
						+ ": " + FormatTime(exinDuration1));
				txtOut.setText(ctx.getString(R.string.total_outgoing_minutes)
						+ ": " + FormatTime(exoutDuration1));
			} else {
				txtHead.setText(checkCycle.head);
				txtTotal.setText(ctx.getString(R.string.total_minutes) + ": "
						+ FormatTime(inDuration + outDuration));
				txtIn.setText(ctx.getString(R.string.total_incoming_minutes)
						+ ": " + FormatTime(inDuration));
				txtOut.setText(ctx.getString(R.string.total_outgoing_minutes)
						+ ": " + FormatTime(outDuration));
			}

			// updates the graph
			Reload();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, ex.toString());
		}
	}

	// This method adds the data for the call usage (time series) graph
	private void fillData() {
		try {

			// delete previous series if there was one added
			if (mDataset.getSeriesCount() != 0) {
				// the dataset holds a single series, so at most one old series is removed
				mDataset.removeSeries(0);
			}

			// define a new TimeSeries (list of x,y coordinates to describe the
			// line)
			time_series = new TimeSeries(ctx.getString(R.string.minute_usage));

			// add the line to the graph object
			mDataset.addSeries(time_series);

			// create starting and ending calender object containing the date to
			// show on the graph
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date1);
			Calendar cal1 = Calendar.getInstance();
			cal1.setTimeInMillis(date2);

			// create a calendar object containing date today
			Calendar dateNow = Calendar.getInstance();

			// declare some required local variables and populate them with data
			// from the above calendar objects
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int thisDay = dateNow.get(Calendar.DAY_OF_MONTH);

			int month = cal.get(Calendar.MONTH);
			int thisMonth = dateNow.get(Calendar.MONTH);

			int year = cal.get(Calendar.YEAR);
			int thisYear = dateNow.get(Calendar.YEAR);

			// the running total carries across days, so each point is the cumulative usage up to
			// that point, not one day's usage
			long total = 0;

			// calculate the difference between cal, cal1 in days so we know how
			// long to repeat for
			int days = Days.daysBetween(new DateTime(cal.getTimeInMillis()),
					new DateTime(cal1.getTimeInMillis())).getDays();

			// get the pulse rate set by the user
			int pulse = prefs.getInt("pulselimit", 0);

			// add a novalue point so that the chart always starts from 0
			time_series.add(new Date(cal.getTimeInMillis()), 0);

			// if the range starts today
			if (day == thisDay && month == thisMonth && year == thisYear) {
				// a range starting today plots a single point at the current time
				if (isUnlimited) {
					total += getValues
							.OutCallExcludeByDate(pulse, day, month, year);
				} else {
					total += getValues
							.CallExcludeByDate(pulse, day, month, year);
				}

				// a minute or more is plotted in minutes, e.g. 90 s gives 1.5; below that seconds
				// become hundredths, e.g. 45 s gives 0.45, so the point stays under 1
				if (total >= 60) {
					time_series.add(new Date(dateNow.getTimeInMillis()),
							(double) total / 60);
				} else {
					time_series.add(new Date(dateNow.getTimeInMillis()),
							(double) total / 100);
				}
			}

			// else, show multiple days
			else {

				// set this time in the cal object so that the chart shows from
				// 23:59:59:999 of one day to 23:59:59:999 of another day
				// if not set, then the displayed time will be 00:00:00:000 of
				// one day to 00:00:00:000 of another day
				// this means that the total on one day will be shown the day
				// after the total has been used.
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
				cal.set(Calendar.MILLISECOND, 999);

				// if there is more than a day to show
				if (days != ZERO) {
					// for that many days
					for (int i = ZERO; i <= days; i++) {

						// take out next days details
						day = cal.get(Calendar.DAY_OF_MONTH);
						// days + 1 passes cover both end days; the pass that reaches today's
						// date plots at the current time and returns, so no later day is drawn
						month = cal.get(Calendar.MONTH);
						year = cal.get(Calendar.YEAR);

						// if not today
						if (!(day == thisDay && month == thisMonth && year == thisYear)) {

							// find the total times for the next day in question
							if (isUnlimited) {
								total += getValues.OutCallExcludeByDate(pulse,
										day, month, year);
							} else {
								total += getValues.CallExcludeByDate(pulse,
										day, month, year);
							}

							// add value to graph, in minutes once a full
							// minute has been used
							if (total >= 60) {
								time_series.add(
										new Date(cal.getTimeInMillis()),
										(double) total / 60);
							} else {
								time_series.add(
										new Date(cal.getTimeInMillis()),
										(double) total / 100);
							}
							// advance the date to the next day in the
							// calendar/graph by a day
							cal.add(Calendar.DATE, 1);
						} else {

							// find the total times for the next day in question,
							// (today)
							if (isUnlimited) {
								total += getValues.OutCallExcludeByDate(pulse,
										day, month, year);
							} else {
								total += getValues.CallExcludeByDate(pulse,
										day, month, year);
							}

							// add value to graph at the current time of today
							if (total >= 60) {
								// today's point uses the current time, not 23:59:59.999, so it is
								// not drawn in the future
								time_series.add(
										new Date(dateNow.getTimeInMillis()),
										(double) total / 60);
							} else {
								time_series.add(
										new Date(dateNow.getTimeInMillis()),
										(double) total / 100);
							}
							// once done, exit from here.
							return;
						}
					}
				}
				// otherwise if only one day is needed
				else {

					// query the database only for this day and add to graph
					if (isUnlimited) {
						// days is 0 when the range is shorter than a whole day; one point at the
						// end of the start day is drawn
						total += getValues.OutCallExcludeByDate(pulse, day,
								month, year);
					} else {
						total += getValues.CallExcludeByDate(pulse, day,
								month, year);
					}

					if (total >= 60) {
						time_series.add(new Date(cal.getTimeInMillis()),
								(double) total / 60);
					} else {
						time_series.add(new Date(cal.getTimeInMillis()),
								(double) total / 100);
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}
	}

	// Method used to setup the data set to be used via the pie chart renderer
	private CategorySeries Data(double in, double out, String when) {
		// add the values for in and out
		CategorySeries cS = new CategorySeries(
				ctx.getString(R.string.total_minutes) + ": " + when);
		// the series order fixes which renderer colour each slice gets
		cS.add(ctx.getString(R.string.incoming_minutes), in);
		cS.add(ctx.getString(R.string.outgoing_minutes), out);
		// send the data back to be used by the mChartView
		return cS;
	}

	// method to setup the XY chart render
	private void buildXYRenderer() {

		// define a dataset for the graph, which we later make in fillData()
		mDataset = new XYMultipleSeriesDataset();

		mRenderer = new XYMultipleSeriesRenderer();

		// keeps the axis at 0 even when every point is small
		mRenderer.setYAxisMin(0);

		// adjust the size of the graph text to the device height
		if (LayoutMeasure.height < 480) {
			// LayoutMeasure.height thresholds of 480 and 800 pick small, medium or large text
			mRenderer.setAxisTitleTextSize(10);
			mRenderer.setChartTitleTextSize(15);
			mRenderer.setLabelsTextSize(10);
			mRenderer.setLegendTextSize(10);
			mRenderer.setPointSize(1f);
		} else if (LayoutMeasure.height < 800) {
			mRenderer.setAxisTitleTextSize(20);
			mRenderer.setChartTitleTextSize(25);
			mRenderer.setLabelsTextSize(15);
			mRenderer.setLegendTextSize(20);
			mRenderer.setPointSize(2f);
		} else {
			mRenderer.setAxisTitleTextSize(30);
			mRenderer.setChartTitleTextSize(35);
			mRenderer.setLabelsTextSize(25);
			mRenderer.setLegendTextSize(30);
			mRenderer.setPointSize(3f);
		}

		// define a color to be used in the graph
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.GREEN);
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(true);
		r.setLineWidth(2f);

		// define the titles for the graph and axes
		mRenderer.setChartTitle(ctx.getString(R.string.minute_usage));
		mRenderer.setXTitle(ctx.getString(R.string.days));
		mRenderer.setYTitle(ctx.getString(R.string.minutes));

		// align axis labels to the left side (this prevents labels being
		// drawing over)
		mRenderer.setYLabelsAlign(Paint.Align.LEFT);

		// hide the legend
		mRenderer.setShowLegend(false);

		// add the series to be drawn
		mRenderer.addSeriesRenderer(r);

		// do not allow the graph to be panned and zoomed
		mRenderer.setPanEnabled(false, false);

		// with panning and scrolling off, touches on the chart go to the surrounding list
		mRenderer.setInScroll(false);

		// disables clicking (will not show a toast when a node is clicked)
		mRenderer.setClickEnabled(false);

		// distance a user clicks to show the toast (in pixels)
		mRenderer.setSelectableBuffer(20);

	}

	// sets the renderer for the pie chart
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {

		// add one series renderer per given color
		renderer = new DefaultRenderer();

		// one renderer per slice, in the same order as the series values
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		// size of legend depending on size of screen
		if (LayoutMeasure.height < 480) {
			renderer.setLegendTextSize(10);
		} else if (LayoutMeasure.height < 800) {
			renderer.setLegendTextSize(20);
		} else {
			renderer.setLegendTextSize(30);
		}

		// disable showing of numbers in graph, and prevent panning/zooming
		renderer.setShowLabels(false);
		renderer.setPanEnabled(false);
		renderer.setInScroll(false);

		return renderer;
	}

	// Method to update the graph on screen, selects the appropriate piechart or
	// time chart (time chart for limit set)
	private void Reload() {
		int height;

		// measure the screen height
		Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// height in pixels of the default display, used to size the chart
		height = size.y;

		// if there is a limit set, adjust graph to limit size, then set the
		// background to black
		if (limitSet) {
			// the y axis is in minutes to match the plotted values, e.g. an 18000 s limit tops out
			// at 300
			mRenderer.setYAxisMax(limit / 60);
			mChartView = ChartFactory.getTimeChartView(ctx, mDataset, mRenderer,
					"dd");
			layout.setBackgroundColor(Color.BLACK);
		}
		// else display an unrestricted graph on the theme background
		else {
			TypedArray array = getActivity().getTheme().obtainStyledAttributes(
					new int[] { android.R.attr.colorBackground,
							android.R.attr.textColorPrimary, });
			// 0xFF00FF is returned only if the theme lacks colorBackground
			int backgroundColor = array.getColor(0, 0xFF00FF);
			array.recycle();

			mChartView = ChartFactory.getPieChartView(ctx, categorySeries,
					renderer);
			layout.setBackgroundColor(backgroundColor);
		}

		// set the minimum height that the graph must occupy
		mChartView.setMinimumHeight(height / 3);

		//remove previous graphs if there is any
		layout.removeAllViews();
		
		// add the new chart to the layout
		layout.addView(mChartView);

		// show the button to show breakdown only if not in incognito mode
		boolean isIncog = prefs.getBoolean("isincog", false);
		
		// incognito hides the breakdown button entirely
		if (!isIncog) {
			btnShow.setEnabled(true);
			btnShow.setVisibility(View.VISIBLE);
		} else {
			btnShow.setEnabled(false);
			btnShow.setVisibility(View.GONE);
		}
	}

	// Method to change the displayed information based on whether the user
	// selected to view, either, a custom range, a predefined value, and to
	// update the graph and labels
	private void CheckOptions(CheckCycle checkCycle) {
		// any option outside 0 to 8 starts no load, leaving the previous values on screen
		switch (MainActivity.option) {
		case 0:
			checkCycle.GetCycle(cycleType, mDay,
					ctx.getString(R.string.minutes), ctx);

			// ranges that end "now" take a fresh Calendar as their end
			CallDuration(checkCycle.calStart, Calendar.getInstance());
			break;
		case 1:
			checkCycle.LastCycle(ctx.getString(R.string.minutes));

			CallDuration(checkCycle.cal, checkCycle.cal1);
			break;
		case 2:
			checkCycle.Today(ctx.getString(R.string.minutes));

			CallDuration(checkCycle.cal, Calendar.getInstance());
			break;
		case 3:
			checkCycle.Yesterday(ctx.getString(R.string.minutes));

			CallDuration(checkCycle.cal, checkCycle.cal1);
			break;
		case 4:
			checkCycle.Week(ctx.getString(R.string.minutes));

			CallDuration(checkCycle.cal, Calendar.getInstance());
			break;
		case 5:
			checkCycle.TwoWeeks(ctx.getString(R.string.minutes));

			CallDuration(checkCycle.cal, Calendar.getInstance());
			break;
		case 6:
			checkCycle.PreviousMonth(ctx.getString(R.string.minutes));

			CallDuration(checkCycle.cal, checkCycle.cal1);
			break;
		case 7:
			checkCycle.CurrentMonth(ctx.getString(R.string.minutes));

			CallDuration(checkCycle.cal, Calendar.getInstance());
			break;
		case 8:
			checkCycle.CustomDate(ctx.getString(R.string.minutes));

			CallDuration(checkCycle.cal, checkCycle.cal1);
			break;

		default:
			break;
		}

	}

	// Method loads call usage details given a start and end date
	private void CallDuration(Calendar cal, Calendar cal1) {
		// reset all variables to 0
		inDuration = 0;
		// the totals are cleared here, before the background task fills them, so a failed load
		// shows zeros
		outDuration = 0;

		exinDuration = 0;
		exoutDuration = 0;

		exinDuration1 = 0;
		exoutDuration1 = 0;

		// store the start and end of the range in milliseconds
		date1 = cal.getTimeInMillis();
		// date1 and date2 are kept so the breakdown button can reload the same range
		date2 = cal1.getTimeInMillis();

		// load the values in a background thread so that UI does not block
		task = new LoadRows(date1, date2, MinutesFragment.this);
		// serial execution keeps loads from overlapping, since the task writes fields this
		// fragment reads
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, null);
	}

	// convert seconds to appropriate text depending on size
	private String FormatTime(long time) {
		String s;

		// time is in seconds, e.g. 3725 gives "1h 2m 5s" and 90061 gives "1d 1h 1m 1s"
		int seconds = (int) time % 60;
		int minutes = (int) ((time / 60) % 60);
		int hours = (int) (time / 3600);
		// from a full day onward the hours shown are the remainder after whole days
		if (hours >= 24) {
			int days = hours / 24;
			hours = (int) ((time / 3600) % 24);
			s = days + "d " + hours + "h " + minutes + "m "
					+ seconds + "s";
		} else {
			s = hours + "h " + minutes + "m " + seconds + "s";
		}

		return s;
	}

	// Async task to get call details in the background so the UI does not
	// block
	private class LoadRows extends
			AsyncTask<Void, Integer, List<MinuteHolder>> {
		private long date1;
		private long date2;

		private ProgressDialog dialog;
		long s;

		private ContentResolver resolver;
		public MinutesFragment mf;

		/**
		 * attach reads the fragment's activity, so the fragment must be attached when the task is
		 * created
		 */
		public LoadRows(long date1, long date2, MinutesFragment mf) {
			this.date1 = date1;
			this.date2 = date2;
			attach(mf);
		}

		@Override
		protected void onPreExecute() {
			s = System.currentTimeMillis();

			Log.v(TAG, "Minutes Async");

			dialog = new ProgressDialog(mf.getActivity());
			dialog.setMessage(ctx.getString(R.string.please_wait));
			// the dialog cannot be dismissed by the user, which blocks a second load until this
			// one finishes
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected List<MinuteHolder> doInBackground(Void... list) {

			// if there is no date set then dont do anything
			if (date1 == 0 && date2 == 0) {
				// both dates 0 means no range was ever set; the adapter then receives null
				return null;
			}

			List<MinuteHolder> listEx = new ArrayList<MinuteHolder>();
			Cursor cur = null;

			// load all or exclude call details depending on whether call limit
			// has been set or not
			try {

				// incognito mode hides the detailed breakdown
				boolean isIncog = prefs.getBoolean("isincog", false);

				int pulse = prefs.getInt("pulselimit", 0);

				// check if unlimited incoming call is enabled or not
				isUnlimited = prefs.getBoolean("unlimitedincall", true);

				// get the call limit the has been set
				limit = prefs.getInt("calllimit", -1);

				// if limit is a valid number enough to be set, set it
				if (limit > 0) {
					// the limit is stored in minutes and used in seconds from here on, e.g. 300
					// becomes 18000
					limit = limit * 60;
					limitSet = true;
					// flags the time chart so SetValues replaces a pie chart with it
					isTime = true;
				} else {
					// if it is not valid, do not set it
					limitSet = false;
				}

				// loads call usage details according to whether limit is valid
				// or not
				// load in day form
				if (showBtnPressed == false) {

					// skipped when only the breakdown was toggled, so the totals from the last
					// load stay
					long s1 = System.currentTimeMillis();

					inDuration = getValues.InCallDuration(date1, date2);
					outDuration = getValues.OutCallDuration(date1, date2);

					if (limitSet) {
						if (!isUnlimited) {
							// limit usage covers the whole billing cycle from checkCycle, not the
							// selected range; incoming calls count only when incoming calls are
							// not unlimited
							exinDuration = getValues.InCallExclude(pulse,
									checkCycle.calStart.getTimeInMillis(),
									checkCycle.calEnd.getTimeInMillis());
						}
						exoutDuration = getValues.OutCallExclude(pulse,
								checkCycle.calStart.getTimeInMillis(),
								checkCycle.calEnd.getTimeInMillis());
					}
					
					if (limitSet && MainActivity.isShowBillable) {
						if (!isUnlimited) {
							// billable totals cover the selected range
							exinDuration1 = getValues.InCallExclude(pulse,
									date1, date2);
						}
						exoutDuration1 = getValues.OutCallExclude(pulse,
								date1, date2);
						// full is the total the adapter shows rows against, in seconds and cast to
						// int
						full = (int) (exinDuration1 + exoutDuration1);
					} else {
						full = (int) (inDuration + outDuration);
					}

					Log.v(TAG, "Minute Database took "
							+ (System.currentTimeMillis() - s1) + "ms");
				}

				if (!(isIncog)) {
					// if the show button is clicked
					if (showBreakdown) {

						// load in details/hour form
						if (limitSet && MainActivity.isShowBillable) {
							cur = getValues.AllCallsExclude(date1, date2,
									isUnlimited);
						} else {
							cur = getValues.AllCalls(date1, date2);
						}

						// an empty cursor leaves isAfterLast true, so the loop adds nothing
						cur.moveToFirst();
						String display;
						String name = "";
						long total = 0;
						long pID = 0;
						// numbers already counted: a number stored under two names comes twice
						List<String> numbers = new ArrayList<String>();

						while (cur.isAfterLast() == false) {
							// get the number of the item on the column
							String number = cur.getString(cur
									.getColumnIndexOrThrow("tel"));
							if (numbers.contains(number)) {
								cur.moveToNext();
								continue;
							}
							numbers.add(number);

							// get contactID to link back to contacts provider (if person was added there)
							pID = getContactIdFromNumber(number);

							// "-1" marks a private number; only "-1" is checked when a contact
							// matched, while "-1" and "-2" are both checked otherwise
							if (pID != -1) {
								// if a private number
								if (number.equals("-1")) {
									display = ctx
											.getString(R.string.private_num);
									name = display;
								} else {
									// if we found the person is contacts, retrieve
									// the name
									display = name = getNameFromContactId(pID);
								}
							} else {
								if (number.equals("-1") || number.equals("-2")) {
									// if a private number
									display = ctx
											.getString(R.string.private_num);
									name = display;
								} else {
									// if we couldn't find the number in contacts,
									// simply show the number
									name = ctx.getString(R.string.unknown);

									// strip everything that is not a digit
									String mnumber = number.replaceAll("[^\\d]", "");

									// attempt to format the number accordingly... if
									// it is in the common standard used in the US
									if (mnumber.length() == 7) {
										// digits only, so "123 4567" becomes "123-4567" and a 10
										// digit number becomes "(123) 456-7890"; other lengths
										// show the raw number
										mnumber = String.format("%s-%s",
												mnumber.substring(0, 3),
												mnumber.substring(3, 7));
										display = mnumber;
									} else if (mnumber.length() == 10) {
										mnumber = String.format(
												"(%s) %s-%s",
												mnumber.substring(0, 3),
												mnumber.substring(3, 6),
												mnumber.substring(6, 10));
										display = mnumber;
									} else {
										display = number;
									}

								}
							}

							if (limitSet && MainActivity.isShowBillable) {
								// the total is per number over the whole range
								total = getValues.CallDurationByNumberExclude(
										pulse, number, date1, date2,
										isUnlimited);
							} else {
								total = getValues.CallDurationByNumber(number,
										date1, date2);
							}

							boolean exists = false;

							// check if number already exists in list
							for (MinuteHolder m : listEx) {
								// rows are merged by display text, so numbers that format alike or
								// share a contact name become one row holding their sum
								if (m.getDisplay().equals(display)) {
									// number exists, add its total
									m.addToTotal(total);

									exists = true;
									break;
								}
							}

							// if the total is valid and if the number does not
							// already exist, add insert into list
							if (!exists && total > 0) {

								// adds call details to an ArrayList, this gets
								// added to ListView and shows up
								listEx.add(new MinuteHolder(pID, name, number,
										display, total));
							}

							// go to next item in cursor
							cur.moveToNext();
						}

						// sort in descending order
						Collections.sort(listEx, new Comparator<MinuteHolder>() {

							@Override
							public int compare(MinuteHolder lhs,
									MinuteHolder rhs) {
								// negating compareTo reverses MinuteHolder's own order
								return lhs.compareTo(rhs) * -1;
							}

						});

						// populate ListView, the adapter will run in the UI
						// thread if returned
						return listEx;
					}
				}

			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
				ex.printStackTrace();
			} finally {

				// close the cursor
				if (cur != null) {
					cur.close();
				}

				// reset the showButton Flag
				showBtnPressed = false;
			}

			// the list is empty when the breakdown is hidden or in incognito mode, which clears
			// the adapter rows
			return listEx;
		}

		@Override
		protected void onPostExecute(List<MinuteHolder> list) {

			// runs on the UI thread after the fields written in doInBackground are set
			SetValues();

			try {
				// dismiss can throw IllegalArgumentException once the dialog's window is gone, for
				// example after the activity was recreated
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog = null;
			} catch (IllegalArgumentException ex) {

			}
			
			// list may be null when no range was set
			adapter.Update(list, full, limitSet);
			Log.v(TAG, "Minute Async took " + (System.currentTimeMillis() - s)
					+ "ms");
			// the task is single use; it drops its fragment and resolver once done
			onDestroy();
		}

		public void attach(MinutesFragment mf) {
			this.mf = mf;
			// the resolver comes from the current activity, so attaching again after rotation
			// refreshes it
			this.resolver = mf.getActivity().getContentResolver();
		}

		public void detach() {
			mf = null;
		}

		public void onDestroy() {
			mf = null;
			resolver = null;
		}

		// CONTACTS METHODS
		private long getContactIdFromNumber(String number) {
			// define the base uri
			Uri contactUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

			// look up the contact for this number
			Cursor c = resolver.query(contactUri, ID_PROJECTION, null, null,
					null);

			// -1 means no contact, both for a missing cursor and for no matching row
			if (c == null) {
				return -1;
			} else {
				try {
					// got a match for the phone number? we'll just take the
					// first one, if more exist
					if (c.moveToFirst()) {
						// only the first match is used when several contacts share the number
						return c.getLong(0);
					}
				} finally {
					c.close();
				}
			}
			return -1;
		}

		private String getNameFromContactId(long id) {
			Uri contactUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, id);
			Cursor c = resolver.query(contactUri, NAME_PROJECTION, null, null,
					null);
			if (c == null) {
				// falls back to the unknown label when the contact cannot be read
				return ctx.getString(R.string.unknown);
			} else {
				try {
					// got a match for the contact? we'll just take the
					// first one, if more exist
					if (c.moveToFirst()) {
						return new String(c.getString(0));
					}
				} finally {
					c.close();
				}
			}

			return ctx.getString(R.string.unknown);
		}

	}
}
