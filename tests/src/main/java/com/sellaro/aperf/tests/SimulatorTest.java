/*
 * Runs SimulationServer on TwoFrames, whose times are worked out by hand in its doc comment. A
 * batch run to 100 ms is printed to a .perf file and read back through ResultDescription. A
 * triggered frame from E3 is recorded in two runs with the same setup. Stepping, running, pausing
 * and terminating are checked through the state codes and simulated time.
 */
package com.sellaro.aperf.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.giotto.simarchiauto.SystemDescription;
import com.giotto.views.Signal;
import com.sellaro.aperf.core.SimulationServer;
import com.sellaro.aperf.util.ResultDescription;
import com.sellaro.aperf.util.ResultDescription.BusInterfaceStats;
import com.sellaro.aperf.util.ResultDescription.BusStats;
import com.sellaro.aperf.util.ResultDescription.FrameStats;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.Test;

/** The simulator behind SimulationServer, on cases computed by hand. */
public class SimulatorTest {

	/**
	 * One 500 kbit/s bus; F1 (id 256, 8 bytes: 111 bits, 0.222 ms) from E1 every 10 ms and F2 (id 128,
	 * 4 bytes: 79 bits, 0.158 ms) from E2 every 20 ms, both from 0; maybe a frame T from E3.
	 */
	static class TwoFrames extends SystemDescription {
		/**
		 * addBus and addEcu return the handles the frames refer to; T's id 300 is higher than both
		 * others, so it loses any arbitration against them.
		 */
		TwoFrames(FramePattern t) {
			SDBus bus = addBus("/P/CAN", 500000, null);
			addFrame("/P/F1", 256, 8, new CyclicPattern(10, 0), addEcu("/P/E1", null), bus, null);
			addFrame("/P/F2", 128, 4, new CyclicPattern(20, 0), addEcu("/P/E2", null), bus, null);
			if (t != null) addFrame("/P/T", 300, 2, t, addEcu("/P/E3", null), bus, null);
		}
	}

	@Test
	public void batchRunIsReadBackWithItsStatistics() throws Exception {
		IProject project = Workbench.example();
		SimulationServer server = new SimulationServer(new TwoFrames(null));
		server.init();
		// The run ends at 100 ms and term is called before printResults writes the file.
		server.runto(100);
		server.term();
		IFile file = project.getFile("simulator.perf");
		server.printResults(project, file.getLocation().toOSString());
		assertTrue(file.exists());

		ResultDescription result = new ResultDescription(file);
		assertEquals(1, result.getBuses().size());
		SystemDescription.SDBus bus = result.getBus("/P/CAN");
		assertEquals(500000, bus.getSpeed(), 0);
		assertEquals(2, result.getEcus().size());
		SystemDescription.SDFrame f1 = result.getFrames().get(0), f2 = result.getFrames().get(1);
		assertEquals("/P/F1", f1.getName());
		assertEquals(256, f1.getId());
		assertEquals(8, f1.getDlc());
		assertEquals("/P/E1", f1.getSourceEcu().getName());
		assertEquals(bus, f1.getBus());
		assertEquals(10, ((SystemDescription.CyclicPattern) f1.getFramePattern()).getPeriod(), 0);

		// Every 20 ms both are released together: F2, the lower identifier, wins the arbitration
		// and F1 waits for it (0.158 + 0.222 ms); every other 10 ms F1 is alone.
		FrameStats s1 = result.getStatsOfFrame(f1), s2 = result.getStatsOfFrame(f2);
		assertEquals(0.222, s1.getMin(), 1e-9);
		// F1 has 10 releases, at 0 to 90 ms; the 5 at multiples of 20 wait for F2 (0.38), the
		// other 5 do not (0.222): (5 × 0.38 + 5 × 0.222) / 10 = 0.301.
		assertEquals(0.301, s1.getAverage(), 1e-9);
		assertEquals(0.38, s1.getMax(), 1e-9);
		assertEquals(10, s1.getNbFrames());
		assertEquals(0.222, s1.getBusDesc("/P/CAN").getBusTime(), 1e-9);
		// Total bus time is 10 frames × 0.222 ms = 2.22.
		assertEquals(2.22, s1.getBusDesc("/P/CAN").getTotalBusTime(), 1e-9);
		assertEquals(0.158, s2.getMin(), 1e-9);
		assertEquals(0.158, s2.getMax(), 1e-9);
		// F2 completes 5 frames, at 0, 20, 40, 60 and 80 ms, and never waits.
		assertEquals(5, s2.getNbFrames());

		// At 100 ms F2 has just won its sixth arbitration; 3.01 ms busy out of 100.
		BusStats load = result.getBusStats(bus);
		// 10 × 0.222 + 5 × 0.158 = 2.22 + 0.79 = 3.01 ms of 100; 15 frames in all.
		assertEquals(3.01, load.getLoad(), 1e-9);
		assertEquals(15, load.getNbFrames());
		assertEquals(6, load.getNbArbitrations());
		List<BusInterfaceStats> interfaces = result.getBusInterfaceStats(f1.getSourceEcu());
		assertEquals(1, interfaces.size());
		assertEquals(bus, interfaces.get(0).getBus());
		// Buffer size 1: at most F1 waits in E1's interface while F2 is sent.
		assertEquals(1, interfaces.get(0).getBufferSize());
	}

	@Test
	public void triggeredFramesStayWithinTheirBoundsAndRepeat() throws Exception {
		List<List<Double>> runs = new ArrayList<List<Double>>();
		for (int run = 0; run < 2; run++) {
			SimulationServer server = new SimulationServer(new TwoFrames(new SystemDescription.TriggeredPattern(2, 5)));
			// The E3-to-bus interface trace is registered before init; samples whose first value
			// is 1 are taken as release times.
			Signal queue = server.getRecordTrace(server.record("/P/E3//P/CAN"));
			server.init();
			server.runto(1000);
			server.term();
			List<Double> releases = new ArrayList<Double>();
			for (int i = 0; i < queue.size(); i++)
				if (queue.getValues(i)[0] == 1) releases.add(queue.getTime(i));
			runs.add(releases);
		}
		List<Double> releases = runs.get(0);
		double min = releases.get(0), max = min;
		for (int i = 1; i < releases.size(); i++) {
			double delta = releases.get(i) - releases.get(i - 1);
			min = Math.min(min, delta);
			max = Math.max(max, delta);
		}
		// Gaps between releases stay within 2 to 5 ms but spread more than 2 ms, and a second run
		// gives the identical list.
		assertTrue(min >= 2 && max <= 5 && max - min > 2);
		assertArrayEquals(releases.toArray(), runs.get(1).toArray());
	}

	@Test
	public void stateCodesThroughInitStepRunPauseAndTerm() throws Exception {
		SimulationServer server = new SimulationServer(new TwoFrames(null));
		// Codes seen here: 3 before init, 0 after init, between steps and after pause, 1 while
		// running, 5 after term.
		assertEquals(3, server.getState());
		server.init();
		assertEquals(0, server.getState());

		// Both releases at 0, then the arbitration: F2 on the bus, F1 waiting in E1's interface.
		for (int i = 0; i < 3; i++) server.step();
		assertTrue(server.getApi().serverIsBusy("/P/CAN"));
		// get on the bus gives the id of the frame being sent as text, and "" once the bus is
		// idle.
		assertEquals("128", server.get("/P/CAN"));
		List<Comparable<Object>> buffer = server.getApi().getBusInterfaceBuffer("/P/E1", "/P/CAN");
		assertEquals(1, buffer.size());
		assertEquals(256, ((SystemDescription.SDFrame) buffer.get(0)).getId());
		server.step();
		// The fourth step ends F2's transmission at 0.158 ms.
		assertEquals(0.158, server.getTime(), 1e-9);
		assertEquals("", server.get("/P/CAN"));
		assertEquals(0, server.getState());

		server.run();
		// run continues in the background; the loop waits up to 5 s for code 1.
		for (int i = 0; i < 50 && server.getState() != 1; i++) Thread.sleep(100);
		assertEquals(1, server.getState());
		Thread.sleep(300);
		server.pause();
		assertEquals(0, server.getState());
		double paused = server.getTime();
		// After about 300 ms of running, simulated time is already past 100 ms.
		assertTrue(paused > 100);
		Thread.sleep(200);
		// The time must stay exactly the same across 200 ms of pause.
		assertEquals(paused, server.getTime(), 0);

		server.term();
		assertEquals(5, server.getState());
		server.init();
		// init after term starts again from time 0 with code 0.
		assertEquals(0, server.getTime(), 0);
		assertEquals(0, server.getState());
	}
}
