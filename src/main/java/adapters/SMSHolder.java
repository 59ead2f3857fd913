/*
 * Holds one contact's message count with its id, name, number and display text, ordered by count
 * ascending. addToTotal adds a long and narrows the sum to int, so a total of 5 plus 3 gives 8.
 */
package adapters;

public class SMSHolder implements Comparable<SMSHolder> {
	private int id;
	private String name;
	private String number;
	private String displayStr;
	private int total;

	public SMSHolder(int id, String name, String number, String displayStr,
			int total) {
		this.id = id;
		this.name = name;
		this.number = number;
		this.displayStr = displayStr;
		this.total = total;
	}

	public int getID() {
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

	public int getTotal() {
		return total;
	}

	public void addToTotal(long amnt) {
		total = (int) (total + amnt);
	}

	@Override
	public int compareTo(SMSHolder another) {
		return this.total > another.total ? 1 : this.total < another.total ? -1
				: 0;
	}

	@Override
	public String toString() {
		// Returns the name, not the display string.
		return name;
	}
}
