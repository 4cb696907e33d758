/* Stand-in for the simulator's converter of a system description into a block graph: one server per
 * bus (times in ms, speeds in bit/s), one port per sending ECU and bus, one item per frame. */
package com.giotto.simarchiauto;

import com.giotto.BlockGraph;
import com.giotto.BlockGraph.Item;
import com.giotto.simarchiauto.SystemDescription.CompositePattern;
import com.giotto.simarchiauto.SystemDescription.CyclicPattern;
import com.giotto.simarchiauto.SystemDescription.Ecu;
import com.giotto.simarchiauto.SystemDescription.FramePattern;
import com.giotto.simarchiauto.SystemDescription.SDBus;
import com.giotto.simarchiauto.SystemDescription.SDFrame;
import com.giotto.simarchiauto.SystemDescription.TriggeredPattern;

import java.util.List;

public class ABSystem2Giotto {
	public SystemDescription syst;

	/** Also writes the description sections of the result file. */
	public BlockGraph createGiottoGraph() {
		BlockGraph g = new BlockGraph();
		StringBuilder d = new StringBuilder("SDBus;Name;Speed\n");
		if (syst.getBuses() != null) for (SDBus b : syst.getBuses()) {
			d.append("SDBus;" + b.getName() + ";" + b.getSpeed() + "\n");
			g.server(b.getName(), true);
		}
		d.append("\nEcus;Name\n");
		if (syst.getEcus() != null) for (Ecu e : syst.getEcus()) d.append("Ecu;" + e.getName() + "\n");
		d.append("\nFrames;Name;Id;Source Ecu;SDBus;Dlc;FramePattern\n");
		if (syst.getFrames() != null) for (SDFrame f : syst.getFrames()) {
			String bus = f.getBus().getName(), ecu = f.getSourceEcu().getName();
			// A CAN data frame with an 11-bit identifier, without stuffing: 47 bits (interframe space included) and 8 per byte.
			Item it = g.item(f.getName(), f.getId(), (47 + 8 * f.getDlc()) * 1000 / f.getBus().getSpeed(), g.port(ecu + "/" + bus, g.server(bus, true)), f);
			d.append("Frame;" + f.getName() + ";" + f.getId() + ";" + ecu + ";" + bus + ";" + f.getDlc());
			FramePattern p = f.getFramePattern();
			for (FramePattern q : p instanceof CompositePattern c ? c.getPatterns() : List.of(p)) {
				if (q instanceof CyclicPattern c) {
					d.append(";" + SystemDescription.CYCLIC_PATTERN + ";" + c.getPeriod() + ";" + c.getOffset());
					it.patterns.add(new double[] { 0, c.getPeriod(), c.getOffset() });
				} else if (q instanceof TriggeredPattern t) {
					d.append(";" + SystemDescription.TRIGGERED_PATTERN + ";" + t.getMinDeltaT() + ";" + t.getMaxDeltaT());
					it.patterns.add(new double[] { 1, t.getMinDeltaT(), t.getMaxDeltaT() });
				}
			}
			d.append("\n");
		}
		g.description = d.append("\n").toString();
		return g;
	}
}
