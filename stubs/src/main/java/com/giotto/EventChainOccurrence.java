/* Stand-in for the simulator's event chain occurrence: the date of each item of the chain. */
package com.giotto;

public class EventChainOccurrence {
	public double[] dates;

	public EventChainOccurrence(int nbItems) {
		dates = new double[nbItems];
	}
}
