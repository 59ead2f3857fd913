/*
 * Feeds a ListView with one row per SMSHolder, showing the display text, message count, a bar and
 * a percent of an overall total, plus the contact photo from DrawableManager. Update sets the list
 * and total, then refreshes. Until then total is 0 and every percent reads "0%".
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

public class SMSListAdapter extends BaseAdapter {

	private List<SMSHolder> values;
	private final Context context;
	/**
	 * Shared denominator for every row's bar and percent.
	 */
	private int total;
	private NumberFormat nf;

	public SMSListAdapter(Context context, List<SMSHolder> values) {
		this.context = context;
		this.values = values;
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
		View rowView = inflater.inflate(R.layout.result_list_row, parent, false);

		// Get screen widgets
		TextView txtCount = (TextView) rowView.findViewById(R.id.result_amt);
		ImageView imgIcon = (ImageView) rowView.findViewById(R.id.result_icon);
		ProgressBar listProgress = (ProgressBar) rowView.findViewById(R.id.listprogress);
		TextView txtName = (TextView) rowView.findViewById(R.id.result_name);
		TextView txtPercent = (TextView) rowView.findViewById(R.id.result_percent);

		// cache the views
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.name = txtName;
		viewHolder.img = imgIcon;
		viewHolder.progress = listProgress;
		viewHolder.amt = txtCount;
		viewHolder.percent = txtPercent;
		rowView.setTag(viewHolder);
		
		// current holder
		SMSHolder smsHolder = values.get(position);

		// fill the view holder with information
		long id = smsHolder.getID();
		String name = smsHolder.getDisplay();
		int count = smsHolder.getTotal();

		// set widget values
		viewHolder.progress.setMax(total);
		viewHolder.progress.setProgress(count);
		viewHolder.name.setText(name);
		viewHolder.amt.setText(Integer.toString(count));
		try {
			// A count of 12 out of a total of 48 gives 12/48*100 = 25, shown as "25.00%"; a total
			// of 0 skips the division.
			viewHolder.percent.setText(total == 0 ? "0%" : nf.format((float) count / total * 100f)
					+ "%");
		} catch (ArithmeticException e) {
			viewHolder.percent.setText("0%");
		}

		// load contact image from cache
		DrawableManager.INSTANCE.loadDrawable(id, viewHolder.img, context);

		return rowView;
	}

	public void Update(List<SMSHolder> values, int total) {
		// Both fields change before notifyDataSetChanged, so getView sees the new pair together.
		this.total = total;
		this.values = values;
		notifyDataSetChanged();
	}
}
