/* Stand-in for the simulator's recorded signal: values over simulated time. */
package com.giotto.views;

import java.util.ArrayList;
import java.util.List;

public class Signal {
	private final String name;
	private final List<Double> times = new ArrayList<Double>();
	private final List<double[]> values = new ArrayList<double[]>();

	public Signal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Appends the values taken at time (the array is copied). */
	public synchronized void add(double time, double[] value) {
		times.add(time);
		values.add(value.clone());
	}

	public synchronized int size() {
		return times.size();
	}

	public synchronized double getTime(int i) {
		return times.get(i);
	}

	public synchronized double[] getValues(int i) {
		return values.get(i);
	}
}
