/*
 * Holds one app's uid, label, package name and a fixed usage total, ordered by total ascending;
 * toString returns the label. No method changes the total after construction.
 */
package adapters;

public class UIDHolder implements Comparable<UIDHolder> {
	private int uid;
	private String name;
	private String packageName;
	private long total;

	public UIDHolder(int uid, String name, String packageName,
			long total) {
		this.uid = uid;
		this.name = name;
		this.packageName = packageName;
		this.total = total;
	}

	public int getUID() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public long getTotal() {
		return total;
	}

	@Override
	public int compareTo(UIDHolder another) {
		return this.total > another.total ? 1 : this.total < another.total ? -1
				: 0;
	}

	@Override
	public String toString() {
		return name;
	}
}
