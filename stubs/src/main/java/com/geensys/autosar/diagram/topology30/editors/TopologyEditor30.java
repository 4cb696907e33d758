/* Stand-in for the host's topology editor: TopologyDiagram30 of the input's package on a canvas
   under a cool bar (zoom and selection-dependent tool bars), the selected element's name in the
   status line; closing it disposes the simulation bridge set in its controller's data. */
package com.geensys.autosar.diagram.topology30.editors;

import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

import com.geensys.autosar.diagram.commons.ABDiagramEditorInput;
import com.geensys.autosar.diagram.topology30.simulation.ISimulationBridge;
import com.geensys.swt.diagrams.Diagram;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

public class TopologyEditor30 extends EditorPart {
	public static final String EDITOR_ID = "com.geensys.autosar.diagram.topology30";
	protected TopologyDiagramController diagramController;
	protected CoolBar coolBar;

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout());
		coolBar = new CoolBar(parent, SWT.FLAT);
		coolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		coolBar.addListener(SWT.Resize, e -> parent.layout());
		Canvas canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Diagram diagram = new TopologyDiagram30(((ABDiagramEditorInput<ARPackage>) getEditorInput()).getModel());
		diagramController = createDiagramController(diagram, canvas, SWT.NONE);
		diagram.init();
		diagram.build();
		initializeActions();
		diagramController.getToolManager().createSelectionDependentToolbar(coolBar, SWT.HORIZONTAL);
		diagramController.addPropertyChangeListener(e -> updateStatusBar());
	}

	protected TopologyDiagramController createDiagramController(Diagram diagram, Control control, int viewType) {
		return new TopologyDiagramController(diagram, viewType, 1f, control);
	}

	/** The zoom tool bar. */
	protected void initializeActions() {
		diagramController.getToolManager().createZoomToolbar(coolBar, List.of(diagramController.getZoomInAction(),
				diagramController.getZoomOutAction(), diagramController.getFitToPageAction()), SWT.HORIZONTAL);
	}

	/** The selected element's short name in the status line. */
	protected void updateStatusBar() {
		Object model = diagramController.getSelectedElements().isEmpty() ? null : diagramController.getSelectedElements().get(0).getModel();
		getEditorSite().getActionBars().getStatusLineManager().setMessage(model instanceof Identifiable ? ((Identifiable) model).getShortName() : null);
	}

	public TopologyDiagramController getDiagramController() {
		return diagramController;
	}

	public TopologyDiagramController getAutosarDiagramController() {
		return diagramController;
	}

	@Override
	public void dispose() {
		ISimulationBridge bridge = diagramController == null ? null : diagramController.getData(ISimulationBridge.class);
		if (bridge != null)
			bridge.dispose();
		super.dispose();
	}

	@Override
	public void setFocus() {
		diagramController.getControl().setFocus();
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}
}
