/*
 * Feeds a list view with one row per UIDHolder, showing a name, a readable byte total, a progress
 * bar, a percentage of a shared total and an icon. Update swaps in a new list and total and asks
 * for a redraw. getView then builds each row from scratch by inflating the row layout and filling
 * its views. The total is only set through Update, so until Update is called every bar has max 0
 * and shows "0%".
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

public class UIDListAdapter extends BaseAdapter{
	
	private final Context context;
	private long total;
	/**
	 * May be null, in which case getCount reports 0.
	 */
	private List<UIDHolder> values;
	private NumberFormat nf;
	
	private static class ViewHolder{
		ProgressBar progress;
		TextView amt;
		TextView name;
		TextView percent;
		ImageView img;
	}
	
	public UIDListAdapter(Context context, List<UIDHolder> appList) {
		this.context = context;
		this.values = appList;
		this.nf = new DecimalFormat("#,##0.00");
	}
	
	@Override
	public int getCount(){
		return (values != null ) ? values.size() : 0;
	}
	
	@Override
	public Object getItem(int position){
		return null;
	}
	
	@Override
	public long getItemId(int position){
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.result_list_row, parent, false);
		
		try{
			// For an entry whose package name is "-1", the inflated row is returned with none of
			// its views filled.
			if(!values.get(position).getPackageName().equals("-1")) {
			
				String convData = FormatData(values.get(position).getTotal());
				ViewHolder holder = new ViewHolder();
				
				holder.name = (TextView) rowView.findViewById(R.id.result_name);
				holder.img = (ImageView) rowView.findViewById(R.id.result_icon);
				holder.progress = (ProgressBar) rowView.findViewById(R.id.listprogress);
				holder.amt = (TextView) rowView.findViewById(R.id.result_amt);
				holder.percent = (TextView) rowView.findViewById(R.id.result_percent);
				
				rowView.setTag(holder);
																								
				holder.amt.setText(convData);
				holder.name.setText(values.get(position).getName());
				// Example: a total of 2,000,000,000 passes the limit below, so max is 2,000,000,
				// and an item of 500,000,000 gets progress 500,000, shown as "25.00%".
				int max,progress;
				// Scale large totals down so they fit the progress bar's int range
				if(total > 1000000000){
					max = (int) (total / 1000);
					progress = (int) (values.get(position).getTotal() / 1000);
				} else {
					max = (int) (total);
					progress = (int) (values.get(position).getTotal());
				}
				holder.progress.setMax(max);
				holder.progress.setProgress(progress);
		
				try{
					// The percentage uses the same possibly scaled values as the bar, so the two
					// agree. Float division by zero does not throw, which is why the max == 0
					// check is done explicitly.
					holder.percent.setText(max == 0 ? "0%" : nf.format(((float)progress / max) * 100) + "%");
				} catch(ArithmeticException ex) {
					holder.percent.setText("0%");
				}
				
				
				// Hands the UID, package name and target ImageView to the shared drawable manager,
				// which sets the icon.
				UIDDrawableManager.INSTANCE.loadDrawable(values.get(position).getUID(), values.get(position).getPackageName(),  holder.img, context);
			}
		} catch(Exception e){
			// A failure while filling a row is printed, and the partly filled row is still
			// returned.
			e.printStackTrace();
		}
		
		
		return rowView;
		
	}
	
	public void Update(List<UIDHolder> appList,long t){
		this.total = t;
		this.values = appList;
		notifyDataSetChanged();
	}

	/**
	 * Picks the largest binary unit strictly below the value and formats it with grouping and two
	 * decimals. For example, 1536 gives "1.50 KB", while exactly 1024 stays "1,024.00 B". Zero and
	 * negative values give "0.00 B".
	 */
	private String FormatData(double param){ 
		String processed;
		if(param > 1073741824 ) {
			processed = nf.format( (param / 1073741824) )  + " GB";
		} else if (param > 1048576){
			processed = nf.format( (param / 1048576) )  + " MB";
		} else if(param > 1024){
			processed = nf.format( (param / 1024) ) + " KB";
		} else if(param > 0) {
			processed = nf.format( param ) + " B";
		} else {
			processed = "0.00 B";
		}
		return processed;
	}
}
