/*
 * Draws NetworkUtility's speed array as a GraphView line and redraws it once a second while the
 * screen is in front. onCreate resets the array, builds the series and fixes the x-axis to the
 * array's indices. The refresh runnable re-reads the array and posts itself again; onResume starts
 * that loop and onPause removes it, so nothing redraws while the screen is hidden.
 */
package com.net.monitor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.monitor.NetworkUtility;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

/**
 * Live graph of the recent speed samples, redrawn each second while the screen is shown.
 */
public class NetworkGraphActivity extends BaseActivity {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LineGraphSeries<DataPoint> series;
	/**
	 * Each run posts itself again after one second, so the single post in onResume keeps the loop
	 * going until removeCallbacks stops it.
	 */
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			series.resetData(getDataPoints());
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The reset runs before the first series is built, so the first points come from the array
		// after the reset.
		NetworkUtility.getInstance().resetSpeedArray();
		GraphView graph = new GraphView(this);
		graph.getGridLabelRenderer().setVerticalAxisTitle("KB");
		series = new LineGraphSeries<>(getDataPoints());
		// Manual bounds keep the x-axis at 0 to n-1 for an array of n samples, so the view does
		// not rescale as values change.
		graph.getViewport().setXAxisBoundsManual(true);
		graph.getViewport().setMinX(0);
		graph.getViewport().setMaxX(NetworkUtility.getInstance().getSpeedArray().length - 1);
		graph.addSeries(series);
		setContentView(graph);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.postDelayed(refresh, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(refresh);
	}

	/**
	 * Index 0 of the speed array is the newest sample, so it is drawn at the right end.
	 */
	private DataPoint[] getDataPoints() {
		double[] speeds = NetworkUtility.getInstance().getSpeedArray();
		DataPoint[] points = new DataPoint[speeds.length];
		// For an array of 5 samples, x = 0 takes speeds[4] and x = 4 takes speeds[0].
		for (int i = 0; i < speeds.length; i++)
			points[i] = new DataPoint(i, speeds[speeds.length - 1 - i]);
		return points;
	}
}
