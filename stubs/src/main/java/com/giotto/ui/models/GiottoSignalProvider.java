/* Stand-in for the simulator UI's signal provider: a channel's samples read from a recorded Signal. */
package com.giotto.ui.models;

import com.giotto.simarchiauto.APerfSimulatorAPI;
import com.giotto.views.Signal;

import elorn.synoptic.models.Channel;

import java.util.ArrayList;
import java.util.List;

public class GiottoSignalProvider implements Channel.Provider {
	private final Signal signal;

	/** signal may be null (nothing recorded); the simulator API is not needed to read it. */
	public GiottoSignalProvider(Signal signal, APerfSimulatorAPI api) {
		this.signal = signal;
	}

	public String getName() {
		return signal == null ? "" : signal.getName();
	}

	/** A copy, since the simulation may go on adding samples. */
	public List<double[]> getSamples() {
		List<double[]> samples = new ArrayList<double[]>();
		if (signal != null)
			synchronized (signal) {
				for (int i = 0; i < signal.size(); i++) {
					double[] values = signal.getValues(i);
					double[] sample = new double[values.length + 1];
					sample[0] = signal.getTime(i);
					System.arraycopy(values, 0, sample, 1, values.length);
					samples.add(sample);
				}
			}
		return samples;
	}
}
