/*
 * Tests the example project's AUTOSAR model from several sides. First come ModelAnalysis lookups
 * by project and by path. Next, APerfSystemDescription is built from chosen clusters and ECUs, and
 * from variants of System.arxml put in a project of their own. Last come the logical system view
 * and the three analysis actions. frames and pattern turn a description into a sorted short-name
 * map whose toString is compared whole. item finds a tree item by label, failing with the missing
 * text. stream encodes text as UTF-8 for workspace files.
 */
package com.sellaro.aperf.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonViewer;
import org.junit.Test;

import autosar3x.system.fibex.fibexcore.coretopology.CommunicationCluster;
import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;

import com.geensys.ab.aat30.project.ui.mainBrowser.system.ProjectSystemTopologyCategory;
import com.geensys.ab.common.ui.views.explorer.TreeAwareCommonNavigator;
import com.giotto.simarchiauto.SystemDescription;
import com.giotto.simarchiauto.SystemDescription.CompositePattern;
import com.giotto.simarchiauto.SystemDescription.CyclicPattern;
import com.giotto.simarchiauto.SystemDescription.FramePattern;
import com.giotto.simarchiauto.SystemDescription.SDFrame;
import com.giotto.simarchiauto.SystemDescription.TriggeredPattern;
import com.sellaro.aperf.core.APerfSystemDescription;
import com.sellaro.aperf.ui.menuactions.APerf2BatchAction;
import com.sellaro.aperf.ui.menuactions.APerfBatchAction;
import com.sellaro.aperf.ui.menuactions.APerfDynamicAction;
import com.sellaro.aperf.util.ModelAnalysis;

/** The AUTOSAR model read from the example's .arxml, the system description built from it, the system view. */
public class ModelTest {
	/**
	 * The same view id is used to open the navigator and to select in it.
	 */
	static final String VIEW = "com.geensys.ab.aat.project.ui.system.logical";
	static final String CAN = "/System/CAN_Powertrain/CAN_Powertrain_Channel", LIN = "/System/LIN_Body/LIN_Body_Channel";
	/**
	 * One shared ModelAnalysis instance serves every test here.
	 */
	static final ModelAnalysis MA = ModelAnalysis.eINSTANCE;

	@Test
	public void findsTheExampleByProjectAndByName() throws Exception {
		IProject p = Workbench.example();
		assertEquals(4, MA.findEcuInstances(p).size());
		assertEquals(2, MA.findCommunicationClusters(p).size());
		assertEquals(8, MA.findFrameTriggerings(p).size());
		assertEquals(8, MA.findIPduTriggerings(p).size());
		assertEquals(8, MA.findSignalIPdus(p).size());
		EcuInstance brake = MA.findEcuInstance(p, "/System/BrakeECU");
		// assertSame shows the lookup by path returns the very instance at index 1 of the ECU
		// list.
		assertSame(MA.findEcuInstances(p).get(1), brake);
		assertEquals("CAN_Powertrain_Channel", MA.findPhysicalChannel(p, CAN).getShortName());
		assertEquals(19200, MA.findCommunicationCluster(p, "/System/LIN_Body").getSpeed().intValue());
		// Goes from the BrakeStatus triggering through its first frame port and connector to the
		// sending ECU, which must be the same BrakeECU object.
		assertSame(brake, MA.findFrameTriggering(p, CAN + "/BrakeStatus").getFramePorts().get(0).getCommunicationConnector().getEcuInstance());
		// A path that names an ECU does not resolve as a cluster, and an unknown path gives null
		// rather than an exception.
		assertNull(MA.findCommunicationCluster(p, "/System/BrakeECU"));
		assertNull(MA.findEcuInstance(p, "/System/NoSuchECU"));
	}

	@Test
	public void describesTheExample() throws Exception {
		IProject p = Workbench.example();
		// Each value below reads sender, id, dlc and patterns; EngineTorque carries a composite of
		// cyclic 100/2 and triggered 20/1.
		SystemDescription d = new APerfSystemDescription(p, MA.findCommunicationClusters(p), MA.findEcuInstances(p), 100);
		assertEquals(500000, d.getBus(CAN).getSpeed(), 0);
		assertEquals(19200, d.getBus(LIN).getSpeed(), 0);
		assertEquals(2, d.getBuses().size());
		assertEquals(4, d.getEcus().size());
		// DiagRequest has no timing at all: left out.
		assertEquals("{AbsEvent=/System/BrakeECU 128 4 T50.0/1.0, BodyCommand=/System/BodyECU 768 2 C50.0/10.0, "
				+ "BrakeStatus=/System/BrakeECU 288 8 C20.0/5.0, DoorCommand=/System/BodyECU 16 4 C50.0/0.0, "
				+ "DoorStatus=/System/DoorECU 17 2 T100.0/1.0, EngineStatus=/System/EngineECU 256 8 C10.0/0.0, "
				+ "EngineTorque=/System/EngineECU 512 6 C100.0/2.0 T20.0/1.0}", frames(d).toString());
		// The frame's bus must be the same SDBus object that getBus returns for the LIN channel
		// path.
		assertSame(d.getBus(LIN), d.getFrames().stream().filter(f -> f.getName().endsWith("/DoorStatus")).findFirst().get().getBus());
	}

	/** Variants of the example in a project of their own: what is left out and how missing values read. */
	@Test
	public void describesVariantsAndReadsAChangedFileAgain() throws Exception {
		// The project gets the AUTOSAR workspace nature and is deleted in finally even when an
		// assert fails, so the next run can create it again.
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("ModelVariant");
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(p.getName());
		description.setNatureIds(new String[] { "org.artop.aal.workspace.autosarnature" });
		p.create(description, null);
		p.open(null);
		try {
			// Each variant is made by plain string replacement on the example's System.arxml read
			// as UTF-8; a replace that matches nothing changes nothing, so only the expected
			// strings show that an edit took effect.
			String original = new String(Workbench.example().getFile("System.arxml").getContents().readAllBytes(), StandardCharsets.UTF_8);
			IFile file = p.getFile("Variant.arxml");
			// Starting time without value, debounce without value on a triggering (AbsEvent) and on an I-PDU (DoorStatus).
			file.create(stream(original.replace("<STARTING-TIME><VALUE>5</VALUE></STARTING-TIME>", "<STARTING-TIME/>")
					.replace("<DEBOUNCE-TIME><VALUE>50</VALUE></DEBOUNCE-TIME>", "<DEBOUNCE-TIME/>")
					.replace("<DEBOUNCE-TIME><VALUE>100</VALUE></DEBOUNCE-TIME>", "<DEBOUNCE-TIME/>")), true, null);
			// EngineECU is removed from an ArrayList built from the found ECUs, not from the list
			// ModelAnalysis returned.
			List<EcuInstance> ecus = new ArrayList<EcuInstance>(MA.findEcuInstances(p));
			ecus.remove(MA.findEcuInstance(p, "/System/EngineECU"));
			List<CommunicationCluster> all = MA.findCommunicationClusters(p);
			// Only the first cluster (subList 0 to 1) is passed with three ECUs; the description
			// keeps one bus and two ECUs, and AbsEvent's pattern now reads T0.0/10.0 instead of
			// T50.0/1.0.
			SystemDescription d = new APerfSystemDescription(p, all.subList(0, 1), ecus, 0);
			assertEquals(1, d.getBuses().size());
			assertEquals(2, d.getEcus().size());
			assertEquals("{AbsEvent=/System/BrakeECU 128 4 T0.0/10.0, BodyCommand=/System/BodyECU 768 2 C50.0/10.0, "
					+ "BrakeStatus=/System/BrakeECU 288 8 C20.0/0.0}", frames(d).toString());
			// Without DoorStatus's I-PDU timing the frame has none: left out even with the LIN bus listed.
			assertEquals("{DoorCommand=/System/BodyECU 16 4 C50.0/0.0}",
					frames(new APerfSystemDescription(p, all.subList(1, 2), MA.findEcuInstances(p), 0)).toString());

			// Read again when changed; a debounce or starting time left out reads as 0.
			file.setContents(stream(original.replace("<IDENTIFIER>128</IDENTIFIER>", "<IDENTIFIER>129</IDENTIFIER>")
					.replace("<DEBOUNCE-TIME><VALUE>50</VALUE></DEBOUNCE-TIME>", "").replace("<STARTING-TIME><VALUE>5</VALUE></STARTING-TIME>", "")), true, false, null);
			// setContents ran with force true and no history; a new description over all clusters
			// picks up the changed identifier 129.
			d = new APerfSystemDescription(p, MA.findCommunicationClusters(p), MA.findEcuInstances(p), 0);
			assertEquals("/System/BrakeECU 129 4 T0.0/10.0", frames(d).get("AbsEvent"));
			assertEquals("/System/BrakeECU 288 8 C20.0/0.0", frames(d).get("BrakeStatus"));
		} finally {
			p.delete(true, null);
		}
	}

	@Test
	public void systemViewShowsTopologyAndEnablesNothingWithoutLicence() throws Exception {
		IProject p = Workbench.example();
		// showView runs on the UI thread, and the cast expects the logical view to be a
		// TreeAwareCommonNavigator.
		TreeAwareCommonNavigator view = Workbench.ui(() -> (TreeAwareCommonNavigator) PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().showView(VIEW));
		CommonViewer viewer = view.getCommonViewer();
		// Expands three levels below the project so the package's Topology node and its children
		// exist before the items are read.
		Workbench.ui(() -> viewer.expandToLevel(p, 3));
		String tree = Workbench.ui(() -> {
			TreeItem project = item(viewer.getTree().getItems(), "APerfExample"), pkg = item(project.getItems(), "System");
			TreeItem topology = item(pkg.getItems(), "Topology");
			// The result joins the project-level Topology's child count, the package Topology's
			// child count and the DoorECU item's label; 2 + 4 + 8 + 8 = 22.
			return item(project.getItems(), "Topology").getItemCount() + " " + topology.getItemCount() + " "
					+ item(topology.getItems(), "DoorECU").getText();
		});
		// The package's Topology node holds its 2 clusters, 4 ECUs, 8 frames and 8 I-PDUs.
		assertEquals("0 22 DoorECU", tree);

		EcuInstance ecu = MA.findEcuInstance(p, "/System/DoorECU");
		// settle lets pending UI events run before the selection is read back.
		Workbench.ui(() -> MA.selectInActiveView(VIEW, ecu));
		Workbench.settle();
		assertSame(ecu, Workbench.ui(() -> viewer.getStructuredSelection().getFirstElement()));

		ISelection selection = Workbench.ui(() -> {
			// The topology category of the project is selected in the viewer, and each delegate
			// receives that selection.
			viewer.setSelection(new StructuredSelection(new ProjectSystemTopologyCategory(p)));
			return viewer.getSelection();
		});
		for (IWorkbenchWindowActionDelegate delegate : new IWorkbenchWindowActionDelegate[] { new APerfBatchAction(),
				new APerf2BatchAction(), new APerfDynamicAction() }) {
			// Each delegate gets a fresh Action with text "?", so the enablement and text checked
			// next come only from that delegate's selectionChanged.
			Action action = new Action("?") {
			};
			delegate.selectionChanged(action, selection);
			assertFalse(action.isEnabled());
			// The action text is also the assert message, so a failure shows what the delegate
			// wrote.
			assertTrue(action.getText(), action.getText().endsWith("(no ASim licence)"));
		}
	}

	/**
	 * Exact label match on one level only; a missing label throws an AssertionError naming it
	 * instead of returning null.
	 */
	static TreeItem item(TreeItem[] items, String text) {
		for (TreeItem item : items)
			if (item.getText().equals(text))
				return item;
		throw new AssertionError(text + " not in the tree");
	}

	static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Frame short name -> "sender id dlc patterns", a pattern as C period/offset or T min/max. */
	static Map<String, String> frames(SystemDescription d) {
		// The TreeMap orders keys alphabetically, so toString does not depend on getFrames order;
		// a frame sharing a short name with another would replace it.
		Map<String, String> frames = new TreeMap<String, String>();
		for (SDFrame f : d.getFrames())
			frames.put(f.getName().substring(f.getName().lastIndexOf('/') + 1),
					f.getSourceEcu().getName() + " " + f.getId() + " " + f.getDlc() + pattern(f.getFramePattern()));
		return frames;
	}

	/**
	 * A composite gives its parts in order, each with a leading space, e.g. cyclic 100/2 then
	 * triggered 20/1 gives " C100.0/2.0 T20.0/1.0"; any other non-cyclic pattern is cast to
	 * TriggeredPattern.
	 */
	static String pattern(FramePattern p) {
		if (p instanceof CompositePattern c)
			return c.getPatterns().stream().map(ModelTest::pattern).reduce("", String::concat);
		return p instanceof CyclicPattern c ? " C" + c.getPeriod() + "/" + c.getOffset()
				: " T" + ((TriggeredPattern) p).getMinDeltaT() + "/" + ((TriggeredPattern) p).getMaxDeltaT();
	}
}
