// Stand-in for AChartEngine (a chart renderer, not rebuilt here): stores what it is set to.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

	private PointStyle pointStyle;
	private boolean fillPoints;
	private float lineWidth;

	public void setPointStyle(PointStyle style) {
		pointStyle = style;
	}

	public void setFillPoints(boolean fill) {
		fillPoints = fill;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}
}
