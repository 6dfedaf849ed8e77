/*
 * Lets callers compute a colour int from one GraphViewData point.
 */
package com.net.graph;

public interface ValueDependentColor {
	int get(GraphView.GraphViewData data);
}
