// Stand-in for AChartEngine (a chart renderer, not rebuilt here).
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
