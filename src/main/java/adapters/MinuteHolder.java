/*
 * Holds one contact's id, name, number, display text and a running total that can be increased,
 * ordered by total ascending.
 */
package adapters;

public class MinuteHolder implements Comparable<MinuteHolder> {
	private long id;
	private String name;
	private String number;
	private String displayStr;
	private long total;

	public MinuteHolder(long id, String name, String number, String displayStr,
			long total) {
		this.id = id;
		this.name = name;
		this.number = number;
		this.displayStr = displayStr;
		this.total = total;
	}

	public long getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getDisplay() {
		return displayStr;
	}

	/**
	 * Adds to the running total rather than replacing it; total 60 then addToTotal(30) gives 90.
	 */
	public void addToTotal(long amnt) {
		total = (total + amnt);
	}

	public long getTotal() {
		return total;
	}

	@Override
	public int compareTo(MinuteHolder another) {
		// Totals 30 and 90 compare as -1; equal totals give 0.
		return this.total > another.total ? 1 : this.total < another.total ? -1
				: 0;
	}

	@Override
	public String toString() {
		// Returns the name, not the display string.
		return name;
	}
}
