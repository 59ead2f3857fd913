// Stand-in for AChartEngine (a chart renderer, not rebuilt here): stores what it is set to.
package org.achartengine.renderer;

import android.graphics.Paint;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

	/**
	 * Unlike AChartEngine's renderer, which has getters and uses these settings when drawing, this
	 * stub only stores them, with no getters to read them back.
	 */
	private double yAxisMin, yAxisMax;
	private float axisTitleTextSize, chartTitleTextSize, labelsTextSize, pointSize;
	private String chartTitle, xTitle, yTitle;
	private Paint.Align yLabelsAlign;
	private boolean showLegend, panX, panY, clickEnabled;
	private int selectableBuffer;

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		panX = enabledX;
		panY = enabledY;
	}

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	public void setSelectableBuffer(int buffer) {
		selectableBuffer = buffer;
	}
}
