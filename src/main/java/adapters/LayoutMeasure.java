package adapters;

/**
 * The pixel size of the page area, set by MainActivity once its pager is laid out.
 */
public class LayoutMeasure {
	public static int height, width;
}
