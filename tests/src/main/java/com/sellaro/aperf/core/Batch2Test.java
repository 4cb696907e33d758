/*
 * Runs the Batch2 path end to end and reads back what it writes. The licensed wizard run is
 * checked through the parsed .perf2 file, the HTML report printed from it and the result editor's
 * page titles. An empty package must cancel without touching the file. A hand-written CSV system
 * is simulated directly on the server, then its chain statistics, its recording trace and the
 * chain page are checked. The two private helpers format triggers and read a multi-page editor's
 * protected page list through reflection.
 */
package com.sellaro.aperf.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.junit.Test;

import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.util.Autosar3xResourceImpl;

import com.giotto.views.Signal;
import com.sellaro.aperf.Activator;
import com.sellaro.aperf.core.APerfManager.SimulationMode;
import com.sellaro.aperf.tests.Workbench;
import com.sellaro.aperf.ui.editors.MultiChartEditor2;
import com.sellaro.aperf.ui.wizards.APerfWizard;
import com.sellaro.aperf.util.ModelAnalysis;
import com.sellaro.aperf.util.ResultDescription2;

import embedded.system.kernel.m2.Chain;
import embedded.system.kernel.m2.CompositeTrigger;
import embedded.system.kernel.m2.CyclicTrigger;
import embedded.system.kernel.m2.EventTrigger;
import embedded.system.kernel.m2.FunctionCall;
import embedded.system.kernel.m2.SystemDescriptionESK;
import embedded.system.kernel.m2.Trigger;
import embedded.system.kernel.m2.Triggable;

/** Batch2: the model through the kernel model converter, the simulator and the .perf2 result viewer. In this package for SimulationServer's kernel constructor. */
public class Batch2Test {

	/** Behind the licence, as the Batch2 action would run it: every sending frame with a timing, times in ms, speeds in kbit/s. */
	@Test
	public void batch2WritesPerf2FromTheModelAndOpensIt() throws Exception {
		IProject project = Workbench.example();
		// The wizard is opened in BATCH2 mode and the test then calls settle before anything is
		// read, because the file and the editor it opens are only looked at afterwards.
		new APerfWizard(project, SimulationMode.BATCH2).openDialog();
		Workbench.settle();
		IFile file = project.getFile("Documents/TopologyStats.perf2");
		assertTrue(file.exists());
		ResultDescription2 result = new ResultDescription2(file);
		// Bus speeds read back in kbit/s, so the LIN channel shows 19.2 here and 19200 in the
		// report further down.
		assertEquals("CAN_Powertrain_Channel 500.0, LIN_Body_Channel 19.2",
				result.getBuses().stream().map(b -> b.getName() + " " + b.getSpeed()).collect(Collectors.joining(", ")));
		assertEquals("EngineECU, BrakeECU, BodyECU, DoorECU", result.getEcus().stream().map(e -> e.getName()).collect(Collectors.joining(", ")));
		// Read back, a cyclic frame's offset goes to its jitter (not simulated); DiagRequest has no timing.
		assertEquals("EngineStatus 256 8 EngineECU [10.0/0.0], BrakeStatus 288 8 BrakeECU [20.0/0.0], AbsEvent 128 4 BrakeECU [50.0..50.0], "
				+ "EngineTorque 512 6 EngineECU [100.0/2.0, 20.0..20.0], BodyCommand 768 2 BodyECU [50.0/0.0], "
				+ "DoorCommand 16 4 BodyECU [50.0/0.0], DoorStatus 17 2 DoorECU [100.0..100.0]",
				result.getFrames().stream().map(f -> f.getName().substring(f.getName().lastIndexOf('/') + 1) + " " + f.getFrameId() + " " + f.getDlc() + " " + f.getEcu().getName() + " "
						+ triggers(f.getTrigger())).collect(Collectors.joining(", ")));
		// Only the first frame's statistics are checked for content; for the buses and the
		// EngineECU interfaces it is enough that some object comes back.
		assertTrue(result.getStatsOfFrame(result.getFrames().get(0)).getNbFrames() > 0);
		result.getBuses().forEach(b -> assertNotNull(result.getBusStats(b)));
		assertNotNull(result.getBusInterfaceStats(result.getECU("EngineECU")).get(0).getBus());
		StringWriter report = new StringWriter();
		APerfReportPrinter2 printer = new APerfReportPrinter2(project, report, result);
		printer.readTemplate(Activator.getDefault().getBundle(), "/templates/aperfReport/APerfReport.html");
		printer.printTemplate();
		// The report prints bus speeds in bit/s: 19.2 kbit/s becomes 19200.
		assertTrue(report.toString().contains("LIN_Body_Channel</a></td><td>19200</td>"));
		// Splitting on the opening h2 tag puts the text before the first heading at index 0, so
		// index 3 is the third section. The checks that follow expect purely cyclic frames
		// (EngineStatus) there, event frames (AbsEvent) in the fourth, and the frame with both
		// kinds of trigger (EngineTorque) alone in the fifth.
		String[] sections = report.toString().split("<h2>");
		assertTrue(sections[3].contains(">EngineStatus<") && !sections[3].contains(">AbsEvent<") && !sections[3].contains(">EngineTorque<"));
		assertTrue(sections[4].contains(">AbsEvent<") && sections[5].contains(">EngineTorque<") && !sections[5].contains(">AbsEvent<"));
		assertTrue(result.getChains().isEmpty());
		// One Global page plus one page per bus. There is no chain page, because the model gives
		// no chains.
		assertEquals(List.of("Global", "CAN_Powertrain_Channel", "LIN_Body_Channel"), Workbench.ui(() -> {
			IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			assertTrue(editor instanceof MultiChartEditor2);
			return pages((MultiChartEditor2) editor);
		}));
		// Editors are closed without saving, so a later test that asks for the active editor does
		// not find this one.
		Workbench.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
	}

	/** A package with nothing to convert cancels the run before anything is simulated or written. */
	@Test
	public void batch2OfAnEmptyPackageIsCancelled() throws Exception {
		IProject project = Workbench.example();
		ARPackage empty = new ARPackage();
		// The package gets its EClass from the AUTOSAR resource package before a feature is set,
		// since the shortName feature is looked up through that class.
		empty.eSetClass((EClass) Autosar3xResourceImpl.PACKAGE.getEClassifier("ARPackage"));
		empty.eSet(empty.eClass().getEStructuralFeature("shortName"), "Empty");
		// The clusters and ECUs still come from the example project; only the package to convert
		// is empty.
		APerfManager manager = new APerfManager(project, ModelAnalysis.eINSTANCE.findCommunicationClusters(project), empty,
				ModelAnalysis.eINSTANCE.findEcuInstances(project), SimulationMode.BATCH2);
		IFile file = project.getFile("Documents/TopologyStats.perf2");
		// The stamp is taken before generate. An equal stamp afterwards shows the file was neither
		// created nor rewritten.
		long stamp = file.getModificationStamp();
		assertEquals(Status.CANCEL_STATUS, manager.generate(new NullProgressMonitor()));
		assertEquals(stamp, file.getModificationStamp());
	}

	/**
	 * A chain SenseCall (ECU E1, every 10 ms, 2 ms) -> frame F (every 10 ms, 111 bits at 500 kbit/s) -> ActCall
	 * (E2, every 10 ms from 5 ms, 1 ms): each occurrence ends 2 ms, 10.222 ms and 16 ms after its period starts.
	 */
	@Test
	public void csvChainIsSimulatedAndItsStatisticsAndTraceReadBack() throws Exception {
		IProject project = Workbench.example();
		File csv = File.createTempFile("chain", ".csv");
		// The CSV has sections of a header row and ';'-separated rows, each section ended by a
		// blank line. The Chain row gives deadline 30 and then its items in order: call, frame,
		// call.
		Files.writeString(csv.toPath(), String.join("\n", "SDBus;Name;Speed", "SDBus;/N/CAN;500", "", "Ecus;Name;ComPeriod_ms", "Ecu;/N/E1;0",
				"Ecu;/N/E2;0", "", "Frames;Name;Id;Source Ecu;SDBus;Dlc;FramePattern", "Frame;/N/F;256;/N/E1;/N/CAN;8;CYCLIC;10;0", "",
				"Functions;Name", "Function;Sense", "Function;Act", "",
				"Function_Mappings;Name;Function_name;ECU_name;Period;Offset;WCET_ms;priority", "Function_Mapping;SenseCall;Sense;/N/E1;10;0;2;1",
				"Function_Mapping;ActCall;Act;/N/E2;10;5;1;1", "", "Chains;Name;deadLine", "Chain;C;30;SenseCall;/N/F;ActCall", ""));
		SystemDescriptionESK description = new SystemDescriptionESK();
		description.openCSV(csv);
		SimulationServer server = new SimulationServer(description);
		server.init();
		// The statistics come back in µs (14000 for 14 ms), which puts this run at 100 ms. The
		// trace's last occurrence therefore starts at 80 ms, because one starting at 90 would end
		// at 106.
		server.runto(100000);
		server.term();
		IFile file = project.getFile("Documents/Chain.perf2");
		// printResults takes a file-system path, so the IFile's location is passed in portable
		// form.
		server.printResults(project, file.getLocation().toPortableString());
		ResultDescription2 result = new ResultDescription2(file);
		Chain chain = result.getChains().get(0);
		assertEquals(30, chain.getDeadline(), 0);
		assertEquals(List.of("SenseCall", "/N/F", "ActCall"), chain.getItems().stream().map(Triggable::getName).toList());
		assertEquals("Sense", ((FunctionCall) chain.getItems().get(0)).getFunction().getName());
		ResultDescription2.ChainStats stats = result.getChainStats(chain);
		// Latency is last end minus first end: 16 − 2 = 14 ms. The frame waits for its next 10 ms
		// slot and takes 111/500000 s = 0.222 ms, ending at 10.222. ActCall waits for its 15 ms
		// start and ends at 16. Each period repeats this, so the minimum and the maximum are
		// equal.
		assertEquals(14000, stats.getMin(), 1e-6);
		assertEquals(14000, stats.getMax(), 1e-6);
		assertArrayEquals(new double[] { 2000, 10222, 16000 }, stats.getBestCase().dates, 1e-6);
		Signal trace = result.getRecordingTrace("C");
		// The trace holds one sample per chain occurrence, timed at its first end and valued with
		// the three end times in ms.
		assertEquals(2, trace.getTime(0), 1e-9);
		assertArrayEquals(new double[] { 2, 10.222, 16 }, trace.getValues(0), 1e-9);
		assertArrayEquals(new double[] { 82, 90.222, 96 }, trace.getValues(trace.size() - 1), 1e-9);
		// The bus page title drops the leading slash of /N/CAN; the chain adds a page named after
		// it.
		assertEquals(List.of("Global", "N/CAN", "C"), Workbench.ui(() -> pages((MultiChartEditor2) org.eclipse.ui.ide.IDE.openEditor(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file, "com.sellaro.aperf.ui.editors.MultiChartEditor2"))));
		// Read by path, the chains are not built; without chain statistics, a chain page still opens.
		assertEquals(14000, new ResultDescription2(file.getLocation().toPortableString()).getChainStats(chain).getMin(), 1e-6);
		IFile noStats = project.getFile("Documents/NoChainStats.perf2");
		// The copy renames the ChainId header, which leaves this copy without chain statistics
		// while every other line stays the same.
		noStats.create(new ByteArrayInputStream(Files.readString(file.getLocation().toFile().toPath()).replace("ChainId;", "Chain Id;").getBytes()), true, null);
		assertEquals(List.of("Global", "N/CAN", "C"), Workbench.ui(() -> pages((MultiChartEditor2) org.eclipse.ui.ide.IDE.openEditor(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), noStats, "com.sellaro.aperf.ui.editors.MultiChartEditor2"))));
		Workbench.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
	}

	/**
	 * A composite trigger is expanded into its parts and any other trigger is taken alone. A
	 * cyclic trigger prints as period/offset; any other is cast to EventTrigger and prints
	 * min..max inter-arrival time. The list's toString gives the bracketed form, e.g. [100.0/2.0,
	 * 20.0..20.0].
	 */
	private static String triggers(Trigger trigger) {
		List<String> out = new ArrayList<String>();
		for (Trigger t : trigger instanceof CompositeTrigger c ? c.getTriggers() : List.of(trigger))
			out.add(t instanceof CyclicTrigger c ? c.getPeriod() + "/" + c.getOffset()
					: ((EventTrigger) t).getMinInterArrivalTime() + ".." + ((EventTrigger) t).getMaxInterArrivalTime());
		return out.toString();
	}

	private static List<String> pages(MultiPageEditorPart editor) throws Exception {
		// getPageCount and getPageText are protected in MultiPageEditorPart, so both are looked up
		// there and made accessible before being invoked on the editor.
		Method count = MultiPageEditorPart.class.getDeclaredMethod("getPageCount"), text = MultiPageEditorPart.class.getDeclaredMethod("getPageText", int.class);
		count.setAccessible(true);
		text.setAccessible(true);
		List<String> pages = new ArrayList<String>();
		for (int i = 0; i < (int) count.invoke(editor); i++)
			pages.add((String) text.invoke(editor, i));
		return pages;
	}
}
