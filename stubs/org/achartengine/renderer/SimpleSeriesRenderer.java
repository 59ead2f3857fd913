// Stand-in for AChartEngine (a chart renderer, not rebuilt here): stores what it is set to.
package org.achartengine.renderer;

public class SimpleSeriesRenderer {

	private int color;

	public void setColor(int color) {
		this.color = color;
	}
}
