// Stand-in for AChartEngine (a chart renderer, not rebuilt here): stores what it is set to.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private float legendTextSize;
	private boolean showLabels, panEnabled, inScroll;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setShowLabels(boolean show) {
		showLabels = show;
	}

	public void setPanEnabled(boolean enabled) {
		panEnabled = enabled;
	}

	public void setInScroll(boolean inScroll) {
		this.inScroll = inScroll;
	}
}
