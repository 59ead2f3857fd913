/*
 * Holds incoming, outgoing and total amounts with a type code, ordered by total ascending;
 * OverviewListAdapter reads type 0 as calls, 1 as data and 2 as SMS, and uses total as the bar's
 * maximum.
 */
package adapters;

public class OverviewHolder implements Comparable<OverviewHolder> {
	private long in;
	private long out;
	private int type;
	private long total;

	public OverviewHolder(long in, long out, long total, int type) {
		this.in = in;
		this.out = out;
		this.total = total;
		this.type = type;
	}

	public long getIn() {
		return in;
	}

	public long getOut() {
		return out;
	}

	public int getType() {
		return type;
	}

	public void addToTotal(long amnt) {
		total = (total + amnt);
	}

	public long getTotal() {
		return total;
	}

	@Override
	public int compareTo(OverviewHolder another) {
		return this.total > another.total ? 1 : this.total < another.total ? -1
				: 0;
	}
}
