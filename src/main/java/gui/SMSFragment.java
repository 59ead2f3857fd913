/*
 * Shows SMS usage for a period chosen through MainActivity.option as header text, a usage chart
 * and a list of per-number counts. onResume calls SetData, which builds a CheckCycle from the
 * cycle preferences; CheckOptions then picks the period and passes its bounds to GetSMS, which
 * starts a LoadRows task. LoadRows counts messages in the background and, when the breakdown is
 * shown, builds one SMSHolder per contact or number. Its onPostExecute calls SetValues, which
 * fills the text, progress bar and chart (a time chart when an SMS limit is set, a pie chart
 * otherwise) and ends with Reload. The fragment and the task share the counter, limit and flag
 * fields, so counts written in doInBackground are read on the UI thread once it finishes.
 */
package gui;

import adapters.LayoutMeasure;
import adapters.SMSHolder;
import adapters.SMSListAdapter;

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
import android.provider.ContactsContract.CommonDataKinds.Phone;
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

/**
 * Retained across activity re-creation, so fields including task survive while onCreateView
 * rebuilds the views.
 */
public class SMSFragment extends ListFragment {

	/**
	 * Column lists for the contact lookups in LoadRows: display name by contact id, and row id by
	 * phone number.
	 */
	private static final String[] NAME_PROJECTION = new String[] { Phone.DISPLAY_NAME };
	private static final String[] ID_PROJECTION = new String[] { Phone._ID };
	/**
	 * Used both as the index of the only time series in mDataset and as the no-range value for
	 * date1 and date2.
	 */
	private static final int ZERO = 0;
	private static final String TAG = "Call SMS Data";

	private GetValues getValues;
	private SharedPreferences prefs;

	private SMSListAdapter adapter;
	private CheckCycle checkCycle;

	private int cycleType;
	private int mDay;
	/**
	 * From the smslimit preference: -1 (the default) means not set, 0 means unlimited, and any
	 * value above 0 turns on limitSet and the time chart.
	 */
	private int limit;

	private TextView txtHead, txtTotal, txtIn, txtOut, txtLimitUsage;
	private LinearLayout layout;
	private Context ctx;
	private Button btnShow;
	private DefaultRenderer renderer;
	private ProgressBar progressBar;
	private View header;

	private boolean limitSet = false;
	private boolean showBreakdown = false;
	private boolean showBtnPressed = false;
	/**
	 * isPie and isTime record that the other chart type was last prepared, so SetValues rebuilds
	 * the renderer when the type switches.
	 */
	private boolean isPie = false;
	private boolean isTime = false;
	/**
	 * From unlimitedinsms (default true); when true, incoming messages are not counted as
	 * billable, so exinSMS and exinSMS1 stay 0.
	 */
	private boolean isUnlimited = false;

	/**
	 * Start and end of the selected range in epoch millis, copied into each LoadRows; both 0 means
	 * no range has been chosen and the task returns a null list.
	 */
	private long date1 = 0;
	private long date2 = 0;

	private LoadRows task;
	/**
	 * Total handed to the adapter with the list: the billable sum when the billable view applies,
	 * otherwise in plus out.
	 */
	private int full;
	/**
	 * inSMS/outSMS count the selected range; exinSMS/exoutSMS count billable messages over the
	 * whole cycle and drive the progress bar; exinSMS1/exoutSMS1 count billable messages in the
	 * selected range for the header.
	 */
	private int inSMS = 0, outSMS = 0, exinSMS = 0, exoutSMS = 0;
	private int exinSMS1 = 0, exoutSMS1 = 0;

	private GraphicalView mChartView;

	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer mRenderer;
	private TimeSeries time_series;
	private CategorySeries categorySeries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps fields, including a running task, across activity re-creation; onCreateView then
		// reattaches that task.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getActivity();
		View fragView = inflater.inflate(R.layout.result_list, null);

		getValues = new GetValues(getActivity().getApplicationContext());
		header = getActivity().getLayoutInflater().inflate(
				R.layout.result_layout, null);

		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// A retained task still holds the old activity's content resolver; attach takes the new
		// one through this fragment.
		if (task != null) {
			task.detach();
			task.attach(this);
			Log.v(TAG, "attaching SMS");
		}

		txtHead = (TextView) header.findViewById(R.id.txtheader);
		txtLimitUsage = (TextView) header.findViewById(R.id.txtlimitusage);
		txtTotal = (TextView) header.findViewById(R.id.txttotal);
		txtIn = (TextView) header.findViewById(R.id.txtincoming);
		txtOut = (TextView) header.findViewById(R.id.txtoutgoing);
		layout = (LinearLayout) header.findViewById(R.id.chart);
		progressBar = (ProgressBar) header.findViewById(R.id.progressbar);
		btnShow = (Button) header.findViewById(R.id.btn_breakdown);

		// Every new view starts with the breakdown hidden.
		showBreakdown = false;

		// The click listener is attached in every mode; in incognito mode Reload hides and disables
		// the button.
		try {

			btnShow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Marks the run as a breakdown toggle, so doInBackground keeps the current
					// counts and only rebuilds the list; the task clears the flag in its finally
					// block.
					showBtnPressed = true;
					if (!showBreakdown) {
						showBreakdown = true;
						btnShow.setText(ctx.getString(R.string.hide_breakdown));
					} else {
						showBreakdown = false;
						btnShow.setText(ctx.getString(R.string.show_breakdown));
					}
					// Reuses the current date1 and date2, so the same range is shown with or
					// without the breakdown.
					task = new LoadRows(date1, date2, SMSFragment.this);
					task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
							(Void[]) null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
		return fragView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is cleared before addHeaderView, since older ListView versions accept a
		// header only while no adapter is set.
		setListAdapter(null);
		if (header != null) {
			getListView().addHeaderView(header);
		}
		// Starts with no data; LoadRows fills it through Update.
		adapter = new SMSListAdapter(ctx, null);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Failures are dropped here; SetData logs its own.
		try {
			SetData();
		} catch (Exception e) {
		}
	}

	@Override
	public void onStop() {
		// Chart objects are dropped so the next SetValues, finding mChartView null, builds fresh
		// renderers and data.
		if (checkCycle != null) {
			checkCycle.onDestroy();
			checkCycle = null;
		}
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
		Log.v(TAG, "sms destroy");
		adapter = null;
		// A load still running would deliver to the adapter nulled here.
		if (task != null) task.cancel(false);

		// Releases GetValues and drops view, preference and context references.
		if (getValues != null) {
			getValues.onDestroy();
			getValues = null;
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
	 * Re-reads the cycle type (default 2) and cycle start day (default 1) on each resume, so
	 * preference changes apply when the fragment is shown again, then resets the progress bar
	 * before CheckOptions starts a load.
	 */
	public void SetData() {

		try {
			checkCycle = new CheckCycle();
			cycleType = prefs.getInt("cycletype", 2);
			mDay = prefs.getInt("startcycle", 1);
			checkCycle.GetCycle(cycleType, mDay, ctx.getString(R.string.sms),
					ctx);
			progressBar.setProgress(0);
			CheckOptions(checkCycle);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Runs on the UI thread after each load, turning the counters into text, progress and chart
	 * objects, then calls Reload to put the chart on screen.
	 */
	private void SetValues() {

		try {
			if (limitSet) {

				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(limit);

				// Billable count over the whole cycle, not the selected range. Example: limit 100
				// with 130 billable messages gives progress 100 (clamped) and the text 130/100.
				long total = exinSMS + exoutSMS;

				if (total < limit) {
					progressBar.setProgress((int) total);
				} else {
					progressBar.setProgress(limit);
				}

				txtLimitUsage.setText(total + "/" + limit);

				// A new XY dataset is needed when there is no chart yet (first run or after
				// onStop) or the last one was a pie; the pie objects are then dropped.
				if (mChartView == null || isPie) {
					buildXYRenderer();
					isPie = false;
					renderer = null;
					categorySeries = null;
				}
				fillData();
			} else {
				limitSet = false;
				isPie = true;
				// Only -1 and 0 get their own text; any other non-positive limit leaves the
				// previous text.
				if (limit == -1) {
					txtLimitUsage.setText(ctx.getString(R.string.limit_not_set));
				} else if (limit == 0) {
					txtLimitUsage.setText(ctx.getString(R.string.unlimited));
				}

				// The pie always shows incoming against outgoing totals for the range, whatever
				// isUnlimited says.
				categorySeries = Data(inSMS, outSMS, checkCycle.graphHead);

				// doInBackground sets isTime whenever a limit is on, so switching from the time
				// chart to the pie rebuilds the category renderer here.
				if (mChartView == null || isTime) {
					renderer = buildCategoryRenderer(new int[] { Color.RED,
							Color.BLUE });
					isTime = false;
					mDataset = null;
					mRenderer = null;
					time_series = null;
				}
			}

			// Billable figures appear only with a limit and MainActivity.isShowBillable; otherwise
			// the plain totals of the range.
			if (limitSet && MainActivity.isShowBillable) {
				txtHead.setText(ctx.getString(R.string.billable) + " "
						+ checkCycle.head);

				txtTotal.setText(ctx.getString(R.string.billable_sms) + ": "
						+ (exinSMS1 + exoutSMS1));
				txtIn.setText(ctx.getString(R.string.billable_incoming_sms)
						+ ": " + exinSMS1);
				txtOut.setText(ctx.getString(R.string.billable_outgoing_sms)
						+ ": " + exoutSMS1);
			} else {
				txtHead.setText(checkCycle.head);
				txtTotal.setText(ctx.getString(R.string.total_sms) + ": "
						+ (inSMS + outSMS));
				txtIn.setText(ctx.getString(R.string.total_incoming_sms) + ": "
						+ inSMS);
				txtOut.setText(ctx.getString(R.string.total_outgoing_sms) + ": "
						+ outSMS);

			}
			Reload();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Builds a cumulative time series for the range: a 0 point at the start, then points holding
	 * the running billable total, ending at the current time when the range reaches today.
	 */
	private void fillData() {
		try {
			// Only one series is kept; when the dataset is reused, the old one is removed before
			// the new one is added.
			if (mDataset.getSeriesCount() != 0) {
				mDataset.removeSeries(ZERO);
			}

			time_series = new TimeSeries(ctx.getString(R.string.sms_usage));
			mDataset.addSeries(time_series);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date1);
			Calendar cal1 = Calendar.getInstance();
			cal1.setTimeInMillis(date2);
			Calendar dateNow = Calendar.getInstance();

			int day = cal.get(Calendar.DAY_OF_MONTH);
			int thisDay = dateNow.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int thisMonth = dateNow.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			int thisYear = dateNow.get(Calendar.YEAR);

			long total = 0;
			// Whole days between start and end as counted by Joda; a range inside one day gives 0.
			int days = Days.daysBetween(new DateTime(cal.getTimeInMillis()),
					new DateTime(cal1.getTimeInMillis())).getDays();

			time_series.add(new Date(cal.getTimeInMillis()), ZERO);

			// Single-day range: one point at the start time with that day's count, on top of the 0
			// point.
			if (days == 0) {

				// With free incoming messages only outgoing ones are counted, otherwise
				// GetSMSExcludeByDate is used; month is Calendar's zero-based value.
				if (isUnlimited) {
					total = total
							+ getValues.GetOutSMSExcludeByDate(day, month, year);
				} else {
					total = total
							+ getValues.GetSMSExcludeByDate(day, month, year);
				}

				time_series.add(new Date(cal.getTimeInMillis()), total);
			} else {
				// Later points sit at each day's last millisecond, so a day's count is plotted at
				// the end of that day.
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
				cal.set(Calendar.MILLISECOND, 999);

				// A multi-day range that starts today gets a single point at the current time.
				if (day == thisDay && month == thisMonth && year == thisYear
						|| days == 0) {

					if (isUnlimited) {
						total = total
								+ getValues.GetOutSMSExcludeByDate(day, month,
										year);
					} else {
						total = total
								+ getValues.GetSMSExcludeByDate(day, month,
										year);
					}

					time_series
							.add(new Date(dateNow.getTimeInMillis()), total);
				} else {
					// The loop is inclusive. A range from Monday to Wednesday gives days = 2 and
					// up to three points. It stops early at the iteration whose date is today
					// and plots that point at the current time.
					for (int i = 0; i <= days; i++) {

						day = cal.get(Calendar.DAY_OF_MONTH);
						month = cal.get(Calendar.MONTH);
						year = cal.get(Calendar.YEAR);

						if (!(day == thisDay && month == thisMonth && year == thisYear)) {

							if (isUnlimited) {
								total = total
										+ getValues.GetOutSMSExcludeByDate(day,
												month, year);
							} else {
								total = total
										+ getValues.GetSMSExcludeByDate(day,
												month, year);
							}

							// Example: start Monday, today Wednesday: points at Monday start (0),
							// Monday end (Mon), Tuesday end (Mon+Tue), then now (Mon+Tue+Wed).
							time_series.add(
									new Date(cal.getTimeInMillis()), total);
							// The time of day stays 23:59:59.999, and Calendar rolls over month
							// and year ends.
							cal.add(Calendar.DAY_OF_MONTH, 1);
						} else {

							if (isUnlimited) {
								total = total
										+ getValues.GetOutSMSExcludeByDate(day,
												month, year);
							} else {
								total = total
										+ getValues.GetSMSExcludeByDate(day,
												month, year);
							}

							time_series.add(new Date(dateNow.getTimeInMillis()),
									total);
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Incoming is added before outgoing, matching the red-then-blue order of the renderers from
	 * buildCategoryRenderer.
	 */
	private CategorySeries Data(double in, double out, String when) {
		CategorySeries series = new CategorySeries(
				ctx.getString(R.string.total_sms) + ": " + when);
		series.add(ctx.getString(R.string.incoming_sms), in);
		series.add(ctx.getString(R.string.outgoing_sms), out);
		return series;
	}

	/**
	 * Creates a fresh dataset and renderer with one green series renderer for the single time
	 * series fillData adds; text and point sizes come from three tiers of LayoutMeasure.height.
	 */
	private void buildXYRenderer() {

		mDataset = new XYMultipleSeriesDataset();
		mRenderer = new XYMultipleSeriesRenderer();

		mRenderer.setYAxisMin(0);

		// Example: a height of 600 falls in the middle tier (labels 15, points 2).
		if (LayoutMeasure.height < 480) {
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

		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

		seriesRenderer.setColor(Color.GREEN);
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setFillPoints(true);
		seriesRenderer.setLineWidth(2f);

		mRenderer.setChartTitle(ctx.getString(R.string.sms_usage));
		mRenderer.setXTitle(ctx.getString(R.string.days));
		mRenderer.setYTitle(ctx.getString(R.string.sms));

		mRenderer.setYLabelsAlign(Paint.Align.LEFT);
		mRenderer.setShowLegend(false);

		mRenderer.addSeriesRenderer(seriesRenderer);

		mRenderer.setPanEnabled(false, false);
		mRenderer.setInScroll(false);
		mRenderer.setClickEnabled(false);
		mRenderer.setSelectableBuffer(20);
	}

	/**
	 * Sets the renderer field as well as returning it; one SimpleSeriesRenderer per colour, in
	 * series order.
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		renderer = new DefaultRenderer();
		for (int color : colors) {
			SimpleSeriesRenderer seriesRenderer = new SimpleSeriesRenderer();
			seriesRenderer.setColor(color);
			renderer.addSeriesRenderer(seriesRenderer);
		}

		if (LayoutMeasure.height < 480) {
			renderer.setLegendTextSize(10);
		} else if (LayoutMeasure.height < 800) {
			renderer.setLegendTextSize(20);
		} else {
			renderer.setLegendTextSize(30);
		}

		renderer.setShowLabels(false);
		renderer.setPanEnabled(false);
		renderer.setInScroll(false);
		return renderer;
	}

	/**
	 * Builds a new chart view on each call from the current objects and swaps it into the header's
	 * chart layout, so SetValues must first have prepared the matching dataset or series.
	 */
	private void Reload() {

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		if (limitSet) {
			// The Y axis tops out at the limit, and the X labels show the day of the month.
			mRenderer.setYAxisMax(limit);
			mChartView = ChartFactory.getTimeChartView(ctx, mDataset, mRenderer,
					"dd");
			layout.setBackgroundColor(Color.BLACK);
		} else {
			// The pie uses the theme's background colour; 0xFF00FF is used when the attribute is
			// missing.
			TypedArray array = getActivity().getTheme().obtainStyledAttributes(
					new int[] { android.R.attr.colorBackground,
							android.R.attr.textColorPrimary, });
			int backgroundColor = array.getColor(0, 0xFF00FF);
			array.recycle();
			mChartView = ChartFactory.getPieChartView(ctx, categorySeries,
					renderer);
			layout.setBackgroundColor(backgroundColor);
		}
		// At least a third of the screen height.
		mChartView.setMinimumHeight(height / 3);
		layout.removeAllViews();
		layout.addView(mChartView);
		boolean isIncog = prefs.getBoolean("isincog", false);
		if (!isIncog) {
			btnShow.setEnabled(true);
			btnShow.setVisibility(View.VISIBLE);
		} else {
			btnShow.setEnabled(false);
			btnShow.setVisibility(View.GONE);
		}
	}

	/**
	 * Each option calls one CheckCycle method to set its calendars, then passes start and end to
	 * GetSMS; options 0, 2, 4, 5 and 7 end at the current time, the others at checkCycle.cal1. An
	 * unknown option starts no load and leaves the fields as they were.
	 */
	private void CheckOptions(CheckCycle checkCycle) {
		switch (MainActivity.option) {
		case 0:
			checkCycle.GetCycle(cycleType, mDay,
					ctx.getString(R.string.sms), ctx);
			GetSMS(checkCycle.calStart, Calendar.getInstance());
			break;

		case 1:
			checkCycle.LastCycle(ctx.getString(R.string.sms));
			GetSMS(checkCycle.cal, checkCycle.cal1);
			break;

		case 2:
			checkCycle.Today(ctx.getString(R.string.sms));
			GetSMS(checkCycle.cal, Calendar.getInstance());
			break;

		case 3:
			checkCycle.Yesterday(ctx.getString(R.string.sms));
			GetSMS(checkCycle.cal, checkCycle.cal1);
			break;

		case 4:
			checkCycle.Week(ctx.getString(R.string.sms));
			GetSMS(checkCycle.cal, Calendar.getInstance());
			break;

		case 5:
			checkCycle.TwoWeeks(ctx.getString(R.string.sms));
			GetSMS(checkCycle.cal, Calendar.getInstance());
			break;

		case 6:
			checkCycle.PreviousMonth(ctx.getString(R.string.sms));
			GetSMS(checkCycle.cal, checkCycle.cal1);
			break;

		case 7:
			checkCycle.CurrentMonth(ctx.getString(R.string.sms));
			GetSMS(checkCycle.cal, Calendar.getInstance());
			break;

		case 8:
			checkCycle.CustomDate(ctx.getString(R.string.sms));
			GetSMS(checkCycle.cal, checkCycle.cal1);
			break;

		default:
			break;
		}
	}

	/**
	 * Resets all counters before the new load so results from an earlier range cannot carry over;
	 * the new task replaces the task field, and SERIAL_EXECUTOR runs it after any earlier task.
	 */
	private synchronized void GetSMS(Calendar c1, Calendar c2) {

		inSMS = 0;
		outSMS = 0;
		exinSMS = 0;
		exoutSMS = 0;
		exinSMS1 = 0;
		exoutSMS1 = 0;

		date1 = c1.getTimeInMillis();
		date2 = c2.getTimeInMillis();

		task = new LoadRows(date1, date2, SMSFragment.this);
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
	}

	// Async to pull each SMS into objects for list
	private class LoadRows extends AsyncTask<Void, Integer, List<SMSHolder>> {

		/**
		 * Modal wait dialog shown for the whole load.
		 */
		private ProgressDialog dialog = null;
		/**
		 * Range captured at construction, unaffected by later changes to the fragment's date1 and
		 * date2.
		 */
		private long date1, date2;
		private SMSFragment sf;
		/**
		 * Taken from sf's activity on each attach and used for the contact lookups.
		 */
		private ContentResolver resolver;
		long currentTimeMillis;

		public LoadRows(long date1, long date2, SMSFragment sf) {
			this.date1 = date1;
			this.date2 = date2;
			attach(sf);
		}

		@Override
		protected void onPreExecute() {
			// Start time for the duration logged in onPostExecute.
			currentTimeMillis = System.currentTimeMillis();
			Log.v(TAG, "SMS Async");
			// Needs sf attached to an activity; the dialog cannot be cancelled by the user.
			dialog = new ProgressDialog(sf.getActivity());
			dialog.setMessage(ctx.getString(R.string.please_wait));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected List<SMSHolder> doInBackground(Void... args) {

			List<SMSHolder> list = null;
			// No range chosen: null reaches adapter.Update.
			if (date1 == ZERO && date2 == ZERO) {
				return list;
			}

			list = new ArrayList<SMSHolder>();
			Cursor cur = null;
			try {
				// Preferences are read on each run, so a changed limit or incoming setting applies
				// on the next load.
				boolean isIncog = prefs.getBoolean("isincog", false);
				isUnlimited = prefs.getBoolean("unlimitedinsms", true);

				limit = prefs.getInt("smslimit", -1);

				// isTime tells SetValues to rebuild the pie renderer the next time it has to draw
				// a pie.
				if (limit > 0) {
					limitSet = true;
					isTime = true;
				} else {
					limitSet = false;
				}

				// A breakdown toggle skips this block and reuses the counts and full from the last
				// load.
				if (showBtnPressed == false) {
					inSMS = getValues.GetInSMSCount(date1, date2);
					outSMS = getValues.GetOutSMSCount(date1, date2);

					if (limitSet) {
						if (!isUnlimited) {
							// Cycle-wide counts use checkCycle.calStart to calEnd, whatever range
							// is selected.
							exinSMS = getValues.GetInSMSExclude(
									checkCycle.calStart.getTimeInMillis(),
									checkCycle.calEnd.getTimeInMillis());
						}
						exoutSMS = getValues.GetOutSMSExclude(
								checkCycle.calStart.getTimeInMillis(),
								checkCycle.calEnd.getTimeInMillis());
					}

					if (limitSet && MainActivity.isShowBillable) {

						if (!isUnlimited) {
							exinSMS1 = getValues.GetInSMSExclude(date1,
									date2);
						}
						exoutSMS1 = getValues.GetOutSMSExclude(date1, date2);
						full = exinSMS1 + exoutSMS1;
					} else {
						full = inSMS + outSMS;
					}
				}

				// Incognito mode and a hidden breakdown both leave the list empty.
				if (!isIncog) {
					if (showBreakdown) {
						if (limitSet && MainActivity.isShowBillable) {
							cur = getValues
									.GetAllSMSExclude(date1, date2, isUnlimited);
						} else {
							cur = getValues.AllSMS(date1, date2);
						}
						// Each row gives a number in column tel; lookups and per-number counts run
						// once per distinct number.
						cur.moveToFirst();
						// Numbers already counted: a number stored under two names comes twice.
						List<String> numbers = new ArrayList<String>();
						while (!cur.isAfterLast()) {
							String number = cur.getString(cur
									.getColumnIndexOrThrow("tel"));
							if (numbers.contains(number)) {
								cur.moveToNext();
								continue;
							}
							numbers.add(number);
							String display = number;
							// Contact id -1 means no match; the number is then formatted by its
							// digit count.
							int id = (int) getContactIdFromNumber(number);
							String name;
							if (id != -1) {
								name = getNameFromContactId(id);
								display = name;
							} else {
								name = ctx.getString(R.string.unknown);
								// Non-digits are stripped: 7 digits such as 1234567 become
								// 123-4567, 10 digits such as 0123456789 become (012) 345-6789,
								// and any other length keeps the number as stored.
								display = number.replaceAll("[^\\d]", "");

								if (display.length() == 7) {
									display = String.format("%s-%s",
											display.substring(0, 3),
											display.substring(3, 7));
								} else if (display.length() == 10) {
									display = String.format("(%s) %s-%s",
											display.substring(0, 3),
											display.substring(3, 6),
											display.substring(6, 10));
								} else {
									display = number;
								}
							}

							int total;
							// The per-number count follows the same billable rule as the cursor
							// query above.
							if (limitSet && MainActivity.isShowBillable) {
								total = getValues
										.SMSCountByNumberExclude(number,
												date1, date2, isUnlimited);
							} else {
								total = getValues.SMSCountByNumber(number,
										date1, date2);
							}

							boolean exists = false;

							// Rows whose display text matches an existing entry collapse into it,
							// so a contact reached through several numbers appears once.
							for (SMSHolder s : list) {
								if (s.getDisplay().equals(display)) {
									s.addToTotal(total);
									exists = true;
									break;
								}
							}

							if (!exists) {
								list.add(new SMSHolder(id, name, number,
										display, total));
							}

							cur.moveToNext();
						}

						// Reverses SMSHolder's own compareTo order.
						Collections.sort(list, new Comparator<SMSHolder>() {
							@Override
							public int compare(SMSHolder a, SMSHolder b) {
								return a.compareTo(b) * -1;
							}
						});

					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e(TAG, ex.toString());
			} finally {
				if (cur != null) {
					cur.close();
				}
				showBtnPressed = false;
			}

			return list;
		}

		@Override
		protected void onPostExecute(List<SMSHolder> list) {
			// SetValues runs before the dialog closes; an IllegalArgumentException from dismiss is
			// ignored.
			SetValues();
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog = null;
			} catch (IllegalArgumentException e) {
			}
			// list is null when no range was chosen, and empty when the breakdown is hidden or
			// incognito is on.
			adapter.Update(list, full);
			Log.v(TAG, "SMS Async took "
					+ (System.currentTimeMillis() - currentTimeMillis) + "ms");
			// Drops the task's references to the fragment and resolver; this is the task's
			// onDestroy, not the fragment's.
			onDestroy();
		}

		/**
		 * The fragment must have an activity, since the resolver comes from it.
		 */
		public void attach(SMSFragment sf) {
			this.sf = sf;
			resolver = sf.getActivity().getContentResolver();
		}

		/**
		 * Leaves resolver in place; onCreateView follows it with attach.
		 */
		public void detach() {
			sf = null;
		}

		public void onDestroy() {
			sf = null;
			resolver = null;
		}

		/**
		 * Looks the number up through PhoneLookup's filter URI and returns the first row's _id
		 * column, or -1 when the query gives no cursor or no rows; the cursor is closed on both
		 * the found and not-found paths.
		 */
		private long getContactIdFromNumber(String contactNumber) {

			Uri contactUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));

			Cursor cursor = resolver.query(contactUri, ID_PROJECTION, null,
					null, null);

			if (cursor == null) {
				return -1;
			}

			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}

			return -1;
		}

		/**
		 * Reads DISPLAY_NAME for the contact id, falling back to the unknown string when the query
		 * returns no cursor or no row.
		 */
		private String getNameFromContactId(long contactId) {

			Uri contactUri = ContentUris
					.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

			Cursor cursor = resolver.query(contactUri, NAME_PROJECTION, null,
					null, null);

			if (cursor == null) {
				return ctx.getString(R.string.unknown);
			}

			try {
				if (cursor.moveToFirst()) {
					return new String(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}

			return ctx.getString(R.string.unknown);
		}
	}
}
