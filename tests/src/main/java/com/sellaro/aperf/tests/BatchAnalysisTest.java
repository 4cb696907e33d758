/*
 * Drives the batch result, the document generation, the licence gate and the system view's context
 * menu on the example project. The batch helper opens the BATCH wizard and returns the .perf file
 * it should write; the tests then reach the result editor, its report browser and the system view
 * through the active workbench page. A dynamic proxy stands in for IDecoration to see whether the
 * Success decorator adds an overlay. Reflection calls protected editor methods, and tree and menu
 * helpers walk SWT widgets to read script entries and whether each is enabled.
 */
package com.sellaro.aperf.tests;

import static com.sellaro.aperf.tests.Workbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;

import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;
import com.giotto.simarchiauto.SystemDescription.SDBus;
import com.sellaro.aperf.core.APerfManager.SimulationMode;
import com.sellaro.aperf.ui.decorator.Success;
import com.sellaro.aperf.ui.editors.MultiChartEditor;
import com.sellaro.aperf.ui.menuactions.APerf2BatchAction;
import com.sellaro.aperf.ui.menuactions.APerfBatchAction;
import com.sellaro.aperf.ui.menuactions.APerfDynamicAction;
import com.sellaro.aperf.ui.menuactions.GenerateDocumentAction;
import com.sellaro.aperf.ui.scripts.autosarProject.autosar3x.APerf2Batch;
import com.sellaro.aperf.ui.scripts.autosarProject.autosar3x.APerfBatch;
import com.sellaro.aperf.ui.scripts.autosarProject.autosar3x.APerfDynamic;
import com.sellaro.aperf.ui.wizards.APerfWizard;
import com.sellaro.aperf.util.ModelAnalysis;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/** Jobs 1, 5, 7, 8, 9 and the licence, on the example project. */
public class BatchAnalysisTest {

	/**
	 * Marker type read from the generated document, carrying the CERTIFIED attribute or the error.
	 */
	static final String MARKER = "ecl.emf.validation.problem.marker";
	/**
	 * Id of the system view, shown to receive the ECU selection and to host the context menu.
	 */
	static final String VIEW = "com.geensys.ab.aat.project.ui.system.logical";

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Calls a (possibly protected) method, e.g. of MultiPageEditorPart. */
	static Object call(Object target, String name, Object... args) throws Exception {
		// getDeclaredMethods lists only one class's own methods, private and protected included,
		// so the loop climbs to the superclasses. The first method matching name and argument
		// count is invoked; argument types are not compared. If none matches,
		// NoSuchMethodException is thrown.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** What the Batch action runs once licensed; gives the result file. */
	static IFile batch(IProject project) throws Exception {
		new APerfWizard(project, SimulationMode.BATCH).openDialog();
		Workbench.settle();
		// The returned handle is built from a fixed path whether or not the run wrote anything, so
		// callers check exists.
		return project.getFile("Documents/TopologyStats.perf");
	}

	@Test
	public void batchWritesTheResultAndOpensItsEditor() throws Exception {
		IProject project = Workbench.example();
		IFile perf = batch(project);
		assertTrue(perf.exists());
		MultiChartEditor editor = ui(() -> (MultiChartEditor) page().getActiveEditor());
		assertEquals(perf, editor.getEditorInput().getAdapter(IFile.class));
		List<SDBus> buses = editor.getResultDescription().getBuses();
		assertEquals(2, buses.size());
		// A Global page plus one page per bus: 3 for the 2 buses.
		assertEquals(1 + buses.size(), ui(() -> call(editor, "getPageCount")));
		assertEquals("Global", ui(() -> call(editor, "getPageText", 0)));
		// The report's ECU link selects its ECU in the system view.
		Browser browser = ui(() -> {
			// The view is shown before the editor is activated again, so the view exists to take
			// the selection while page 0's control, the report, is on top.
			page().showView(VIEW);
			page().activate(editor);
			return browser((Control) call(editor, "getControl", 0));
		});
		// Up to 50 tries 100 ms apart (about 5 s). execute returns false while the script fails,
		// for example before the report has loaded and the ecu: link exists.
		for (int i = 0; i < 50 && !ui(() -> browser.execute("document.querySelector('a[href^=\"ecu:\"]').click()")); i++) {
			Thread.sleep(100);
		}
		Workbench.settle();
		// The view's first selected element must be an EcuInstance after the link is clicked.
		assertTrue(ui(() -> ((IStructuredSelection) page().findView(VIEW).getSite().getSelectionProvider().getSelection()).getFirstElement()) instanceof EcuInstance);
		ui(() -> page().closeAllEditors(false));
	}

	/** A project whose model has no communication cluster: the run fails and writes nothing. */
	@Test
	public void batchOfAProjectWithoutClusterWritesNothing() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("NoCluster");
		// A fresh empty project has no model, hence no communication cluster.
		project.create(null);
		project.open(null);
		try {
			assertFalse(batch(project).exists());
		} finally {
			// Forced delete in finally, so the project is gone even when the assertion fails.
			project.delete(true, null);
		}
	}

	/**
	 * Depth-first search that looks in a composite's children before testing the control itself;
	 * returns the first Browser found, or null.
	 */
	static Browser browser(Control control) {
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				Browser browser = browser(child);
				if (browser != null) {
					return browser;
				}
			}
		}
		return control instanceof Browser browser ? browser : null;
	}

	@Test
	public void documentIsCertifiedUntilTheResultIsNewer() throws Exception {
		IProject project = Workbench.example();
		IFile perf = batch(project);
		IFile document = project.getFile("Documents/APerf_Document.html");
		List<SDBus> buses = ui(() -> {
			MultiChartEditor editor = (MultiChartEditor) IDE.openEditor(page(), perf);
			Display display = Display.getCurrent();
			// Before the action runs, a timer looks every 200 ms for a shell titled APerf
			// Documentation and closes the first it finds, re-arming itself until then.
			display.timerExec(200, new Runnable() {
				public void run() {
					for (Shell shell : display.getShells()) {
						if ("APerf Documentation".equals(shell.getText())) {
							shell.close();
							return;
						}
					}
					display.timerExec(200, this);
				}
			});
			GenerateDocumentAction action = new GenerateDocumentAction();
			// The action takes the result editor as its target; the action argument is passed as
			// null.
			action.setActiveEditor(null, editor);
			action.run(null);
			return editor.getResultDescription().getBuses();
		});
		String html = Files.readString(document.getLocation().toFile().toPath());
		assertTrue(html.contains(project.getName()));
		List<String> images = new ArrayList<String>(List.of("TopologyDiagram.jpg"));
		for (SDBus bus : buses) {
			// Image names use the last path segment of the bus name, so a bus /N/CAN gives
			// CAN_BusLoad.jpg.
			String name = bus.getName().substring(bus.getName().lastIndexOf('/') + 1);
			images.addAll(List.of(name + "_TransmissionDelay.jpg", name + "_BusLoad.jpg", name + "_LoadRepartition.jpg"));
		}
		for (String image : images) {
			assertTrue(image, project.getFile("Documents/APerf_Document_files/" + image).exists());
		}
		// Only markers of exactly this type on the document itself, without subtypes.
		IMarker[] markers = document.findMarkers(MARKER, false, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertEquals("OK", markers[0].getAttribute("CERTIFIED"));
		assertTrue(overlaid(document));

		// Making the result 1000 ms newer than the document and validating again turns the
		// certified marker into an error marker.
		perf.setLocalTimeStamp(document.getLocalTimeStamp() + 1000);
		ModelAnalysis.eINSTANCE.validate(document);
		markers = document.findMarkers(MARKER, false, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertNull(markers[0].getAttribute("CERTIFIED"));
		assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, -1));
		assertTrue(markers[0].getAttribute(IMarker.MESSAGE, "").contains("not up-to-date"));
		assertFalse(overlaid(document));
		ui(() -> page().closeAllEditors(false));
	}

	/** Whether the Success decorator puts an overlay on the resource. */
	static boolean overlaid(IResource resource) {
		// The proxy records the first argument of each addOverlay call and returns null for every
		// call; any recorded overlay counts as decorated.
		List<Object> overlays = new ArrayList<Object>();
		new Success().decorate(resource, (IDecoration) Proxy.newProxyInstance(IDecoration.class.getClassLoader(),
				new Class<?>[] { IDecoration.class }, (proxy, method, args) -> {
					if (method.getName().equals("addOverlay")) {
						overlays.add(args[0]);
					}
					return null;
				}));
		return !overlays.isEmpty();
	}

	@Test
	public void withoutLicenceScriptsAndActionsRefuse() throws Exception {
		ActionScriptContext context = new ActionScriptContext();
		// Each script, once initialised on the context, must have a label ending in the no-licence
		// suffix and refuse to run.
		for (IActionScript script : List.of(new APerfBatch(), new APerf2Batch(), new APerfDynamic())) {
			script.initialize(context);
			assertTrue(context.getLabel(), context.getLabel().endsWith("(no ASim license)"));
			assertFalse(script.run(context));
		}
		for (IWorkbenchWindowActionDelegate delegate : List.of(new APerfBatchAction(), new APerf2BatchAction(), new APerfDynamicAction())) {
			// Action is abstract, so an empty anonymous subclass is what each delegate relabels
			// and disables.
			Action action = new Action() {
			};
			delegate.selectionChanged(action, StructuredSelection.EMPTY);
			assertTrue(action.getText(), action.getText().endsWith("(no ASim licence)"));
			assertFalse(action.isEnabled());
		}
	}

	@Test
	public void systemViewMenuShowsTheScriptsOnTopologyNodes() throws Exception {
		Workbench.example();
		// On the Topology node all three scripts are listed and enabled; on the project node the
		// same three are disabled.
		List<String> onTopology = ui(() -> scriptItems("Topology"));
		assertEquals(List.of("Batch (no ASim license) on", "Batch New - Preview version (no ASim license) on",
				"Dynamic - Preview version (no ASim license) on"), onTopology);
		assertEquals(List.of("Batch (no ASim license) off", "Batch New - Preview version (no ASim license) off",
				"Dynamic - Preview version (no ASim license) off"), ui(() -> scriptItems("APerfExample")));
	}

	/** Selects the first tree item labelled text in the system view and lists its APerf submenu. */
	static List<String> scriptItems(String text) throws Exception {
		TreeViewer viewer = (TreeViewer) page().showView(VIEW).getSite().getSelectionProvider();
		// Tree items exist only once expanded, so the tree is opened three levels deep before find
		// searches it.
		viewer.expandToLevel(3);
		TreeItem item = find(viewer.getTree().getItems(), text);
		viewer.setSelection(new StructuredSelection(item.getData()), true);
		Menu menu = viewer.getTree().getMenu();
		// A Show event is sent so the menu's listeners fill in their entries before they are read.
		menu.notifyListeners(SWT.Show, new Event());
		List<String> items = new ArrayList<String>();
		for (MenuItem entry : menu.getItems()) {
			// No top-level entry may be titled ASim; only the APerf submenu is listed, after its
			// own Show event.
			assertFalse("ASim".equals(entry.getText()));
			if ("APerf".equals(entry.getText())) {
				entry.getMenu().notifyListeners(SWT.Show, new Event());
				for (MenuItem script : entry.getMenu().getItems()) {
					items.add(script.getText() + (script.isEnabled() ? " on" : " off"));
				}
			}
		}
		// A Hide event closes the menu shown above.
		menu.notifyListeners(SWT.Hide, new Event());
		return items;
	}

	static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			// An item is tested before its descendants, so the first match in tree order wins;
			// returns null when nothing matches.
			TreeItem found = text.equals(item.getText()) ? item : find(item.getItems(), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
