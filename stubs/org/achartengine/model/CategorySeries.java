// Stand-in for AChartEngine (a chart renderer, not rebuilt here): keeps the slices it is given.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {

	private final String title;
	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}
}
