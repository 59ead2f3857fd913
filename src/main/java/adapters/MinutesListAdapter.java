/*
 * Feeds a ListView with one row per MinuteHolder, showing the display text, formatted duration, a
 * progress bar and a percent against an overall total, plus the contact photo from
 * DrawableManager. Update swaps in the list and total and then calls notifyDataSetChanged. Until
 * Update runs, total is 0 and every percent shows "0%".
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvotia.usagemonitor.R;


import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class MinutesListAdapter extends BaseAdapter {

	private List<MinuteHolder> values;
	private final Context context;
	/**
	 * Shared denominator for every row's bar maximum and percentage; set only through Update.
	 */
	private int total;
	private NumberFormat nf;
	private boolean limitSet;

	public MinutesListAdapter(Context context, List<MinuteHolder> values) {
		this.values = values;
		this.context = context;
		nf = new DecimalFormat("#,##0.00");
	}

	private static class ViewHolder {
		public TextView name;
		public TextView amt;
		public ImageView img;
		public TextView percent;
		public ProgressBar progress;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so getView is never asked for a position.
		return values != null ? values.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.result_list_row, parent, false);

		// Get screen widgets
		ImageView imgIcon = (ImageView) rowView.findViewById(R.id.result_icon);
		TextView txtName = (TextView) rowView.findViewById(R.id.result_name);
		ProgressBar listProgress = (ProgressBar) rowView
				.findViewById(R.id.listprogress);
		TextView txtDuration = (TextView) rowView.findViewById(R.id.result_amt);
		TextView txtPercent = (TextView) rowView
				.findViewById(R.id.result_percent);

		// cache the views
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.name = txtName;
		viewHolder.img = imgIcon;
		viewHolder.progress = listProgress;
		viewHolder.amt = txtDuration;
		viewHolder.percent = txtPercent;
		rowView.setTag(viewHolder);

		// current result minute holder
		MinuteHolder minHolder = values.get(position);

		// fill the view holder with information
		long id = minHolder.getID();
		String name = minHolder.getDisplay();
		long duration = minHolder.getTotal();


		//set max progress
		viewHolder.progress.setMax(total);

		// set widget values
		viewHolder.progress.setProgress((int) duration);
		viewHolder.name.setText(name);
		viewHolder.amt.setText(FormatTime(duration));
		try {
			// Total 120 and duration 30 give 30/120*100 = 25, formatted as "25.00%"; a total of 0
			// is caught by the check before dividing.
			viewHolder.percent.setText(total == 0 ? "0%" : nf.format((float) duration / total * 100f)
					+ "%");
		} catch (ArithmeticException e) {
			viewHolder.percent.setText("0%");
		}

		// load contact image from cache
		DrawableManager.INSTANCE.loadDrawable(id, viewHolder.img, context);

		return rowView;
	}

	public void Update(List<MinuteHolder> values, int total, boolean limitSet) {
		this.values = values;
		this.total = total;
		this.limitSet = limitSet;
		notifyDataSetChanged();
	}

	/**
	 * Splits seconds into days, hours, minutes and seconds: 90061 gives "1d 1h 1m 1s", while 3725
	 * gives "1h 2m 5s" because days appear only from 24 hours up.
	 */
	private String FormatTime(long secs) {
		String dur;
		int sec = (int) secs % 60;
		int min = (int) (secs / 60 % 60);
		int hours = (int) (secs / 3600);
		if (hours >= 24) {
			int days = hours / 24;
			hours = (int) (secs / 3600 % 24);
			dur = days + "d " + hours + "h " + min + "m " + sec
					+ "s";
		} else
			dur = hours + "h " + min + "m " + sec + "s";
		return dur;
	}
}
