// Stand-in for AChartEngine (a chart renderer, not rebuilt here): a plain View that keeps the chart's data and renderer.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final CategorySeries categorySeries;
	private final DefaultRenderer renderer;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, CategorySeries categorySeries, DefaultRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.categorySeries = categorySeries;
		this.renderer = renderer;
	}

	/** The time chart's dataset; null for a pie chart. */
	public XYMultipleSeriesDataset getDataset() {
		return dataset;
	}

	/** The pie chart's series; null for a time chart. */
	public CategorySeries getCategorySeries() {
		return categorySeries;
	}

	public DefaultRenderer getRenderer() {
		return renderer;
	}
}
