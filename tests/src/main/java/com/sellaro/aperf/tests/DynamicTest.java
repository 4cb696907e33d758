/*
 * Tests the dynamic simulation driven from the topology editor's tool bar, the wave form view fed
 * from it, and the event chain page of a .perf2 result. The dynamic helper runs the wizard and
 * returns the active topology editor. The tests then press tool items found by tooltip, read the
 * simulation time from a status line CLabel and send synthetic mouse and drag-and-drop events to
 * the diagram controls. The chain test builds a CSV system, runs the server directly and opens its
 * result.
 */
package com.sellaro.aperf.tests;

import static com.sellaro.aperf.tests.BatchAnalysisTest.call;
import static com.sellaro.aperf.tests.BatchAnalysisTest.page;
import static com.sellaro.aperf.tests.Workbench.settle;
import static com.sellaro.aperf.tests.Workbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import autosar3x.genericstructure.infrastructure.ARObject;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationConnector;

import com.geensys.autosar.diagram.topology30.editors.TopologyEditor30;
import com.geensys.autosar.diagram.topology30.element.PhysicalChannelElement;
import com.geensys.autosar.diagram.topology30.simulation.ISimulationBridge;
import com.geensys.swt.diagrams.DiagramController;
import com.geensys.swt.diagrams.Element;
import com.giotto.ui.models.WaveForm;
import com.giotto.ui.waveForm.WaveFormDiagram;
import com.sellaro.aperf.core.APerfManager.SimulationMode;
import com.sellaro.aperf.core.SimulationServer;
import com.sellaro.aperf.simulation.WaveFormView;
import com.sellaro.aperf.ui.editors.EventChainEditor;
import com.sellaro.aperf.ui.editors.MultiChartEditor;
import com.sellaro.aperf.ui.editors.MultiChartEditor2;
import com.sellaro.aperf.ui.wizards.APerfWizard;

import embedded.system.kernel.m2.SystemDescriptionESK;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/** Jobs 3, 4 and the chain pages of job 6, behind the licence, on the example project. */
public class DynamicTest {

	/** What the Dynamic action runs once licensed, from this (non-UI) thread: the opened editor. */
	static TopologyEditor30 dynamic(IProject project) throws Exception {
		new APerfWizard(project, SimulationMode.DYNAMIC).openDialog();
		settle();
		// The editor is fetched through ui after settle, once the wizard has opened it.
		return ui(() -> (TopologyEditor30) page().getActiveEditor());
	}

	/** The control and all its descendants. */
	static List<Control> controls(Control control) {
		// Pre-order list: the control first, then each child's subtree in order.
		List<Control> all = new ArrayList<Control>(List.of(control));
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) all.addAll(controls(child));
		return all;
	}

	/** The tool item of that label in the tool bars under root. */
	static ToolItem item(Control root, String label) {
		// Items are matched on tooltip text. When no item matches, an AssertionError naming the
		// label fails the test.
		for (Control control : controls(root)) {
			for (ToolItem item : control instanceof ToolBar ? ((ToolBar) control).getItems() : new ToolItem[0]) {
				if (label.equals(item.getToolTipText())) return item;
			}
		}
		throw new AssertionError(label);
	}

	/** The tool item of that label in the cool bar above the diagram's control. */
	static ToolItem item(DiagramController controller, String label) {
		// Starts from the parent of the diagram's control, where the tool bars sit.
		return item(controller.getControl().getParent(), label);
	}

	static List<String> enabled(DiagramController controller, String... labels) throws Exception {
		return ui(() -> {
			List<String> result = new ArrayList<String>();
			for (String label : labels) {
				// The returned labels keep the order they were asked in, so the caller can compare
				// it with a fixed list.
				if (item(controller, label).isEnabled()) result.add(label);
			}
			return result;
		});
	}

	static void click(DiagramController controller, String label) throws Exception {
		// The Selection event goes straight to the item, so the button's enabled state is not
		// checked here; settle follows each click.
		ui(() -> item(controller, label).notifyListeners(SWT.Selection, new Event()));
		settle();
	}

	static void mouse(Control control, int type, float[] point) {
		Event event = new Event();
		// Coordinates are rounded, e.g. 12.5 becomes 13; button 1 is set on every event.
		event.x = Math.round(point[0]);
		event.y = Math.round(point[1]);
		event.button = 1;
		control.notifyListeners(type, event);
	}

	/** The simulation time shown in the status line of the workbench window. */
	static String time() throws Exception {
		// The first CLabel whose text starts with "time : " wins; null if none, and a null label
		// text becomes "null" first.
		return ui(() -> controls(page().getWorkbenchWindow().getShell()).stream().filter(c -> c instanceof CLabel)
				.map(c -> String.valueOf(((CLabel) c).getText())).filter(text -> text.startsWith("time : ")).findFirst().orElse(null));
	}

	static Element element(DiagramController controller, Class<?> type) {
		for (Element element : controller.getDiagram().getElements()) {
			// Matches on the element's class or on its model's class; the first match wins, and if
			// none matches an AssertionError is thrown.
			if (type.isInstance(element) || type.isInstance(element.getModel())) return element;
		}
		throw new AssertionError(type);
	}

	@Test
	public void dynamicSimulationMovesTimeAndValues() throws Exception {
		IProject project = Workbench.example();
		TopologyEditor30 editor = dynamic(project);
		DiagramController controller = editor.getDiagramController();
		ISimulationBridge bridge = controller.getData(ISimulationBridge.class);
		String[] all = { "Init", "Step", "Run", "Run To", "Pause", "Terminate", "Open Wave Form", "Show result", "Add In Wave Form" };
		// Before Init only Init and the two wave form items are enabled.
		assertEquals(List.of("Init", "Open Wave Form", "Add In Wave Form"), enabled(controller, all));

		click(controller, "Init");
		assertEquals("time : 0.0", time());
		assertEquals(List.of("Step", "Run", "Run To", "Pause", "Terminate", "Open Wave Form", "Add In Wave Form"), enabled(controller, all));
		// Up to 20 steps, stopping as soon as the shown time moves from 0.0.
		for (int i = 0; i < 20 && "time : 0.0".equals(time()); i++) click(controller, "Step");
		assertFalse("time : 0.0".equals(time()));
		click(controller, "Run To");
		assertEquals("time : 1.0", time());
		List<String> values = ui(() -> {
			List<String> shown = new ArrayList<String>();
			for (Element element : controller.getDiagram().getElements()) shown.add(bridge.getDisplay((ARObject) element.getModel()));
			return shown;
		});
		// At least one element must show a non-empty value from the bridge.
		assertTrue(values.toString(), values.stream().anyMatch(value -> !value.isEmpty()));
		String tip = ui(() -> {
			Element connector = element(controller, CommunicationConnector.class);
			// The bounds start inverted (min x, min y, max x, max y) so getBounds can widen them;
			// the hover goes to the centre.
			float[] bounds = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
			connector.getBounds(bounds, controller);
			mouse(controller.getControl(), SWT.MouseHover, new float[] { (bounds[0] + bounds[2]) / 2, (bounds[1] + bounds[3]) / 2 });
			return controller.getControl().getToolTipText();
		});
		assertTrue(tip, tip.startsWith("Buffer size "));

		click(controller, "Run");
		Thread.sleep(600);
		click(controller, "Pause");
		String paused = time();
		// Seven characters, "time : ", are cut before parsing. After 600 ms of running, more than
		// 100 must have passed.
		assertTrue(paused, Double.parseDouble(paused.substring(7)) > 100);
		Thread.sleep(200);
		settle();
		// After Pause plus 200 ms and settle, the time must not have moved.
		assertEquals(paused, time());
		click(controller, "Terminate");
		// After Terminate only Init, Open Wave Form and Show result are enabled.
		assertEquals(List.of("Init", "Open Wave Form", "Show result"), enabled(controller, all));
		click(controller, "Show result");
		assertTrue(ui(() -> page().getActiveEditor()) instanceof MultiChartEditor);
		assertTrue(project.getFile("Documents/TopologyStats.perf").exists());
		ui(() -> page().closeAllEditors(false));
	}

	/** A drag and drop event (its class is internal to SWT) on the widget. */
	static <T> T dnd(Class<T> type, Widget widget) throws Exception {
		// DNDEvent is not public, so it is loaded through the SWT class loader and built through
		// its no-argument constructor made accessible. The public event class is then built from
		// it with its widget and display set.
		Class<?> dndEvent = DND.class.getClassLoader().loadClass("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> constructor = dndEvent.getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event) constructor.newInstance();
		event.widget = widget;
		event.display = widget.getDisplay();
		return type.getConstructor(dndEvent).newInstance(event);
	}

	@Test
	public void waveFormViewShowsRecordedChannels() throws Exception {
		IProject project = Workbench.example();
		DiagramController topology = dynamic(project).getDiagramController();
		click(topology, "Init");
		click(topology, "Open Wave Form");
		WaveFormView view = ui(() -> (WaveFormView) page().findView(WaveFormView.VIEW_ID));
		DiagramController waveForm = view.getDiagramController();
		WaveFormDiagram diagram = (WaveFormDiagram) waveForm.getDiagram();
		assertEquals(0, diagram.getElements().size());

		PhysicalChannelElement channel = (PhysicalChannelElement) element(topology, PhysicalChannelElement.class);
		// A mouse-down 30 pixels right of the channel's reference point must select that channel
		// alone.
		ui(() -> mouse(topology.getControl(), SWT.MouseDown, new float[] { channel.getReferencePoint()[0] + 30, channel.getReferencePoint()[1] }));
		assertEquals(List.of(channel), topology.getSelectedElements());
		click(topology, "Add In Wave Form");
		assertEquals(1, diagram.getElements().size());

		String dragged = ui(() -> {
			DragSource source = (DragSource) topology.getControl().getData(DND.DRAG_SOURCE_KEY);
			DragSourceEvent event = dnd(DragSourceEvent.class, source);
			// Each drag listener fills the event's data, which is handed unchanged to every drop
			// listener. The data ends with the channel's background RGB as ",r,g,b", and the drop
			// adds a second element.
			for (DragSourceListener listener : source.getDragListeners()) listener.dragSetData(event);
			DropTarget target = (DropTarget) waveForm.getControl().getData(DND.DROP_TARGET_KEY);
			DropTargetEvent drop = dnd(DropTargetEvent.class, target);
			drop.data = event.data;
			for (DropTargetListener listener : target.getDropListeners()) listener.drop(drop);
			return (String) event.data;
		});
		assertTrue(dragged, dragged.endsWith("," + channel.getBgcolor().red + "," + channel.getBgcolor().green + "," + channel.getBgcolor().blue));
		assertEquals(2, diagram.getElements().size());
		click(topology, "Run To");
		// Run To must carry the wave form's end time to 1.0.
		assertEquals(1.0, ((WaveForm) diagram.getModel()).getEndTime(), 0);

		File saved = File.createTempFile("wave", ".config"), again = File.createTempFile("wave", ".config");
		// A save, clear, reparse, rebuild and second save must give the same file and the same two
		// elements. parseConfigFile is called through reflection, and its first line starts with
		// the dragged data's first field.
		diagram.save(saved.getPath());
		ui(() -> {
			((WaveForm) diagram.getModel()).getVisulaItems().clear();
			call(view, "parseConfigFile", new StringBuilder(Files.readString(saved.toPath())));
			diagram.build();
			diagram.save(again.getPath());
		});
		assertEquals(2, diagram.getElements().size());
		assertEquals(Files.readString(saved.toPath()), Files.readString(again.toPath()));
		assertTrue(Files.readString(saved.toPath()).startsWith("Channel|dataName=" + dragged.split(",")[0] + "|color="));
		ui(() -> page().closeAllEditors(false));
		// Closing the editors leaves the view without a diagram controller; the view is then
		// hidden.
		assertNull(view.getDiagramController());
		ui(() -> page().hideView(view));
	}

	@Test
	public void chainResultOpensWithItsEventChainPage() throws Exception {
		IProject project = Workbench.example();
		File csv = File.createTempFile("chain", ".csv");
		Files.writeString(csv.toPath(), "SDBus;Name;Speed\nSDBus;CAN1;500\n\nEcus;Name;ComPeriod_ms\nEcu;E1;10\nEcu;E2;10\n\n"
				+ "Frames;Name;Id;Source Ecu;SDBus;Dlc;FramePattern\nFrame;F1;256;E1;CAN1;8;CYCLIC;10;1\n\n"
				+ "Functions;Name\nFunction;Read\n\nFunction_Mappings;Name;Function_name;ECU_name;Period;Offset;WCET_ms;priority\n"
				+ "Function_Mapping;ReadCall;Read;E1;10;0;0.1;1\n\nChains;Name;deadLine\nChain;C1;20;ReadCall;F1\n\n");
		SystemDescriptionESK description = new SystemDescriptionESK();
		description.openCSV(csv);
		// The constructor taking the description is reached through reflection, since it is not
		// accessible from this package.
		Constructor<SimulationServer> constructor = SimulationServer.class.getDeclaredConstructor(SystemDescriptionESK.class);
		constructor.setAccessible(true);
		SimulationServer server = constructor.newInstance(description);
		server.init();
		server.runto(100000);
		server.term();
		IFile result = project.getFile("Documents/Chain.perf2");
		// Documents may not exist yet, and printResults writes to a plain OS path, so the folder
		// is created first.
		result.getLocation().toFile().getParentFile().mkdirs();
		server.printResults(project, result.getLocation().toOSString());
		MultiChartEditor2 editor = ui(() -> (MultiChartEditor2) IDE.openEditor(page(), result));
		int pages = (Integer) ui(() -> call(editor, "getPageCount"));
		// The chain page is the last one: an EventChainEditor named after chain C1.
		Object last = ui(() -> call(editor, "getEditor", pages - 1));
		assertTrue(String.valueOf(last), last instanceof EventChainEditor);
		assertEquals("C1", ((EventChainEditor) last).getPartName());
		List<Control> shown = ui(() -> controls((Control) call(editor, "getControl", pages - 1)));
		// The chart is found by class simple name, and the page must also have a Save Config tool
		// item.
		assertTrue(shown.stream().anyMatch(control -> control.getClass().getSimpleName().equals("ChartComposite")));
		assertNotNull(ui(() -> item(shown.get(0), "Save Config")));
		ui(() -> page().closeAllEditors(false));
	}
}
