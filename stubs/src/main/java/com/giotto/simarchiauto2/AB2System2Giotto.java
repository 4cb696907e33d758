/* Stand-in for the simulator's converter of an ESK description into a block graph: times from ms to
 * us, speeds in kbit/s; one server per bus and per ECU processor, items for frames and function
 * calls, and the event chains through them. */
package com.giotto.simarchiauto2;

import com.giotto.BlockGraph;
import com.giotto.BlockGraph.Item;
import com.giotto.BlockGraph.Server;

import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.Chain;
import embedded.system.kernel.m2.CompositeTrigger;
import embedded.system.kernel.m2.CyclicTrigger;
import embedded.system.kernel.m2.EventTrigger;
import embedded.system.kernel.m2.Frame;
import embedded.system.kernel.m2.FunctionCall;
import embedded.system.kernel.m2.SystemDescriptionESK;
import embedded.system.kernel.m2.Trigger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IdentityHashMap;
import java.util.Map;

public class AB2System2Giotto {
	public SystemDescriptionESK syst;
	public boolean recordEventChain;

	/** Also writes the description sections of the result file. */
	public BlockGraph createGiottoGraph() {
		BlockGraph g = new BlockGraph();
		StringWriter d = new StringWriter();
		PrintWriter w = new PrintWriter(d);
		syst.printDescriptionOn(w);
		w.flush();
		g.description = d.toString();
		g.recordChains = recordEventChain;
		Map<Object, Item> items = new IdentityHashMap<Object, Item>();
		for (Bus b : syst.getBuses()) g.server(b.getName(), true);
		for (Frame f : syst.getFrames()) {
			Server bus = g.server(f.getBus().getName(), true);
			// CAN data frame bits as in ABSystem2Giotto; kbit/s gives ms, times 1000 us.
			Item it = g.item(f.getName(), f.getFrameId(), (47 + 8 * f.getDlc()) * 1000 / f.getBus().getSpeed(), g.port(f.getEcu().getName() + "/" + bus.name, bus), f);
			patterns(it, f.getTrigger());
			items.put(f, it);
		}
		for (FunctionCall c : syst.getCalls()) {
			Server cpu = g.server(c.getEcu().getName(), false);
			// The highest priority runs first.
			Item it = g.item(c.getName(), -c.getPriority(), c.getWcet() * 1000, g.port(cpu.name, cpu), c);
			patterns(it, c.getTrigger());
			items.put(c, it);
		}
		// Other items (signals) are passed through at once.
		for (Chain c : syst.getChains()) {
			Item[] chain = new Item[c.getItems().size()];
			for (int i = 0; i < chain.length; i++) chain[i] = items.get(c.getItems().get(i));
			g.chains.add(new BlockGraph.Chain(c.getName(), chain));
		}
		return g;
	}

	private static void patterns(Item it, Trigger t) {
		if (t instanceof CompositeTrigger c) for (Trigger u : c.getTriggers()) patterns(it, u);
		else if (t instanceof CyclicTrigger c) it.patterns.add(new double[] { 0, c.getPeriod() * 1000, c.getOffset() * 1000 });
		else if (t instanceof EventTrigger e) it.patterns.add(new double[] { 1, e.getMinInterArrivalTime() * 1000, e.getMaxInterArrivalTime() * 1000 });
	}
}
