/*
 * Builds the overview rows, one per OverviewHolder, each showing incoming, outgoing and combined
 * usage with an icon and a bar against that holder's total. The type code picks the formatting:
 * durations for call seconds, B/KB/MB/GB for data bytes, and plain counts for SMS. Update replaces
 * the list and the screen height used for row sizing, then refreshes the list.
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

public class OverviewListAdapter extends BaseAdapter {

	private final Context context;
	private List<OverviewHolder> values;
	private NumberFormat nf;
	/**
	 * Set only by Update; it is zero before then, which gives rows no minimum height.
	 */
	private int height;

	public OverviewListAdapter(Context context, List<OverviewHolder> values) {
		this.values = values;
		this.context = context;
		nf = new DecimalFormat("#,##0.000");
	}

	private static class ViewHolder {
		public ImageView img;
		public TextView in;
		public TextView out;
		public TextView total;
		public ProgressBar progress;
	}

	@Override
	public int getCount() {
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
		View rowView = inflater.inflate(R.layout.overview_list_row, parent,
				false);
		// Each row is at least a third of the stored height: 900 gives 297 pixels.
		rowView.setMinimumHeight((int) (height * .33));

		// get screen widgets
		ImageView imgIcon = (ImageView) rowView.findViewById(R.id.overview_icon);
		TextView txtIn = (TextView) rowView.findViewById(R.id.overview_incoming);
		TextView txtOut = (TextView) rowView.findViewById(R.id.overview_outgoing);
		TextView txtTotal = (TextView) rowView.findViewById(R.id.overview_total);
		ProgressBar listProgress = (ProgressBar) rowView
				.findViewById(R.id.overview_progress);

		// cache widgets
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.img = imgIcon;
		viewHolder.in = txtIn;
		viewHolder.out = txtOut;
		viewHolder.total = txtTotal;
		rowView.setTag(viewHolder);
		viewHolder.progress = listProgress;

		// current result holder
		OverviewHolder overHolder = values.get(position);

		// fill the view holder with information
		int type = overHolder.getType();
		long in = overHolder.getIn();
		long out = overHolder.getOut();
		long total = overHolder.getTotal();

		// set widget values
		switch (type) {
		case 0:
			// Call
			viewHolder.img.setImageDrawable(context.getResources().getDrawable(
					R.drawable.call));
			viewHolder.in.setText(FormatTime(in));
			viewHolder.out.setText(FormatTime(out));
			viewHolder.total.setText(FormatTime(in + out));
			// A total of zero or less hides the bar instead of showing it empty.
			if (total > 0) {
				// Times are in seconds and total is scaled by 60 to match: total 100 gives a
				// maximum of 6000, so 3000 seconds used fills half the bar.
				viewHolder.progress.setMax((int) (total * 60));
				viewHolder.progress.setProgress((int) (in + out));
			} else
				viewHolder.progress.setVisibility(View.INVISIBLE);
			break;
		case 1:
			// Data
			viewHolder.img.setImageDrawable(context.getResources().getDrawable(
					R.drawable.data));
			viewHolder.in.setText(FormatData(in));
			viewHolder.out.setText(FormatData(out));
			viewHolder.total.setText(FormatData(in + out));
			int max;
			int progress;
			// total is MB, scaled by 1024*1024 to bytes; total 500 gives max 524,288,000. When
			// either byte figure is above 1,000,000,000 both sides are divided by 1000 to keep them
			// within int: total 5000 gives max 5,242,880.
			if (total * 1024 * 1024 <= 1000000000 && in + out <= 1000000000) {
				max = (int) (total * 1024 * 1024);
				progress = (int) (in + out);
			} else {
				max = (int) ((total * 1024 * 1024) / 1000);
				progress = (int) ((in + out) / 1000);
			}
			if (total > 0) {
				viewHolder.progress.setMax(max);
				viewHolder.progress.setProgress(progress);
			} else
				viewHolder.progress.setVisibility(View.INVISIBLE);

			break;
		case 2:
			// SMS
			viewHolder.img.setImageDrawable(context.getResources().getDrawable(
					R.drawable.sms));
			// SMS counts are shown as raw numbers and compared directly with total: 25 of 100
			// fills a quarter.
			viewHolder.in.setText(Long.toString(in));
			viewHolder.out.setText(Long.toString(out));
			viewHolder.total.setText(Long.toString(in + out));
			if (total > 0) {
				viewHolder.progress.setMax((int) total);
				viewHolder.progress.setProgress((int) (in + out));
			} else
				viewHolder.progress.setVisibility(View.INVISIBLE);
			break;
		}
		return rowView;
	}

	public void Update(List<OverviewHolder> values, int height) {
		// The height is stored before notifyDataSetChanged so redrawn rows use the new value.
		this.height = height;
		this.values = values;
		notifyDataSetChanged();
	}

	/**
	 * Uses the same split as the minutes list: 90061 seconds gives "1d 1h 1m 1s".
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

	/**
	 * Picks the largest binary unit the value exceeds and shows three decimals: 1536 gives "1.500
	 * KB", while exactly 1024 stays "1,024.000 B" because the checks are strict. Zero or less
	 * returns the literal "0.00 B".
	 */
	private String FormatData(double amt) {
		String formatted = null;
		if (amt > 1073741824)
			formatted = nf.format((amt / 1073741824)) + " GB";
		else if (amt > 1048576)
			formatted = nf.format((amt / 1048576)) + " MB";
		else if (amt > 1024)
			formatted = nf.format((amt / 1024)) + " KB";
		else if (amt > 0)
			formatted = nf.format(amt) + " B";
		else
			formatted = "0.00 B";
		return formatted;
	}

}
