/* Stand-in for the simulator UI's wave form: the chronograms shown, up to the simulation's end time. */
package com.giotto.ui.models;

import elorn.synoptic.models.Chronogram;
import elorn.synoptic.models.VisualItem;

import java.util.ArrayList;
import java.util.List;

public class WaveForm {
	private final List<VisualItem> visualItems = new ArrayList<VisualItem>();
	private double endTime;

	public List<VisualItem> getVisulaItems() {
		return visualItems;
	}

	public double getEndTime() {
		return endTime;
	}

	/** Back to time 0, as the simulation is initialised again. */
	public void init() {
		refresh(0);
	}

	/** The chronograms now run from 0 to time. */
	public void refresh(double time) {
		endTime = time;
		for (VisualItem item : visualItems)
			if (item instanceof Chronogram)
				((Chronogram) item).getScaleX().max = time;
	}
}
