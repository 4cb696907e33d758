/*
 * Provides an Eclipse view that hosts a diagram on an SWT canvas under a cool bar and republishes
 * the diagram's selection to the workbench. createPartControl builds the layout, asks the subclass
 * for a diagram through createDiagram, wraps it in a controller from createDiagramController,
 * fills the cool bar with zoom, grid and selection-dependent tools, and makes this view the
 * controller's action executer. When the controller fires a "selection" change, the selected
 * elements are mapped to their models and pushed through setSelection to every registered
 * listener. Actions arrive at executeAction, which picks a raw or a transactional path; the
 * transactional path rebuilds the diagram and refreshes selection and drawing afterwards.
 */
package com.sellaro.aperf.simulation;

import elorn.actions.Action;
import elorn.actions.ActionExecuter;
import elorn.diagrams.Diagram;
import elorn.diagrams.DiagramController;
import elorn.diagrams.Element;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public abstract class AbstractDiagramView extends ViewPart implements  ISelectionProvider, ActionExecuter, ISaveablePart2 {
	
	/**
	 * Stays null until createPartControl runs, so setFocus, the selection listener and the
	 * transactional path check it before use.
	 */
	public DiagramController diagramController;	
	protected List<ISelectionChangedListener> selectionChangedListeners = new ArrayList<ISelectionChangedListener>();
	
	/**
	 * Last value passed to setSelection; null until the controller first reports a selection
	 * change.
	 */
	private ISelection selection;	
	
	/**
	 * Assigned in createToolbar; createPartControl then hands it to the tool manager, so it must
	 * exist before the controller's toolbars are built.
	 */
	protected CoolBar coolBar;
	
	
	public DiagramController getDiagramController() {
		return diagramController;
	}
	
	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		// Registering as the site's selection provider lets other workbench parts read this view's
		// selection through getSelection and the listeners.
		site.setSelectionProvider(this);
	}
	
	/**
	 * This is also the method that sets up the entire view 
	 * content controller and model is instantiated and set up here
	 */
	public void createPartControl(Composite composite) {
		composite.setLayout(new FormLayout());
		// Orientation is fixed to horizontal, so only the horizontal branches below apply: toolbar
		// across the top, canvas filling the space beneath it.
		int orientation = SWT.HORIZONTAL;

		Composite toolbar = createToolbar(composite, orientation);
		
		FormData toolbarData = new FormData();		
		toolbarData.left = new FormAttachment(0);
		toolbarData.top = new FormAttachment(0);
		if (orientation == SWT.HORIZONTAL)
			toolbarData.right = new FormAttachment(100);
		if (orientation == SWT.VERTICAL)
			toolbarData.bottom = new FormAttachment(100);
		toolbar.setLayoutData(toolbarData);		
		
		// NO_BACKGROUND skips clearing before each paint and DOUBLE_BUFFERED draws off-screen
		// first, which together avoid flicker on redraw.
		Canvas canvas = new Canvas(composite, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		FormData canvasData = new FormData();
		canvasData.right = new FormAttachment(100);
		if (orientation == SWT.HORIZONTAL) {
			canvasData.left = new FormAttachment(0);
			canvasData.top = new FormAttachment(toolbar);
		}
		if (orientation == SWT.VERTICAL) {
			canvasData.left = new FormAttachment(toolbar);
			canvasData.top = new FormAttachment(0);			
		}
		canvasData.bottom = new FormAttachment(100);
		canvas.setLayoutData(canvasData);
		
		Diagram diagram;
		
		diagram = createDiagram();		
				
		// The subclass hooks run in this order, so an override of createDiagramController receives
		// the diagram already created and the new canvas.
		diagramController = createDiagramController(diagram, canvas, SWT.NONE);
		ArrayList<Action> toolbarActions = new ArrayList<Action>();
		toolbarActions.add(diagramController.getZoomInAction());
		toolbarActions.add(diagramController.getZoomOutAction());
		toolbarActions.add(diagramController.getFitToPageAction());
		toolbarActions.add(diagramController.getShowGridAction());
		toolbarActions.add(diagramController.getSnapToGridAction());		
		diagramController.getToolManager().createZoomToolbar(coolBar, toolbarActions, orientation);
		diagramController.getToolManager().createSelectionDependentToolbar(coolBar, orientation);		
		diagramController.setEmbeddingEditor(this);
		// Routes every action the controller triggers through executeAction below.
		diagramController.setActionExecuter(this);		
		diagramController.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				if ("selection".equals(evt.getPropertyName())) {
					// Guards against a selection event arriving after the controller field has
					// been set back to null.
					if (AbstractDiagramView.this.diagramController != null)
						AbstractDiagramView.this.setSelection(providedStructuredSelection());
				}
			}			
		});
	}
	protected Composite createToolbar(final Composite parent, int orientation) {
		coolBar = new CoolBar(parent, orientation);		
		coolBar.addListener(SWT.Resize, new Listener() {			
			public void handleEvent(Event event) {				
				// Re-laying out the parent whenever the cool bar resizes keeps the canvas attached
				// directly below it.
				parent.layout();
			}
		});			
		return coolBar;
	}
	
	protected abstract Diagram createDiagram(); 
	
	protected DiagramController createDiagramController(Diagram diagram,
			Control control, int destinationKind) {
		return new DiagramController(diagram, destinationKind, 1.0F, control);
	}
	
	/**
	 * With nothing selected the result is an empty StructuredSelection; otherwise each element is
	 * mapped through providedSelectionForElement in the controller's order.
	 */
	protected StructuredSelection providedStructuredSelection() {
		List<Object> models = new ArrayList<Object>();
		for (Element element: diagramController.getSelectedElements()) {
			models.add(providedSelectionForElement(element));
		}
		
		StructuredSelection structuredSelection = new StructuredSelection(models);
		return structuredSelection;
	}
	
	/**
	 * Default mapping publishes the element's model object; subclasses can override it to publish
	 * something else.
	 */
	protected Object providedSelectionForElement(Element element) {
		return element.getModel();
	}
	
	public void setFocus() {
		if (diagramController != null) {
			// Skipping a disposed control avoids the SWT exception that a call on a disposed
			// widget raises.
			if (!diagramController.getControl().isDisposed()) {
				diagramController.getControl().setFocus();
			}
		}
	}

	public void executeAction(Action action) {
		// Only actions whose visibility is 1 run; execution model 0 takes the raw path, 1 the
		// transactional one, and any other value does nothing.
		if (action.getVisibility() == 1) {
			switch (action.getExecutionModel()) {
			case 0:
				executeRawAction(action);
				break;
			case 1: 
				executeTransactionalAction(action);
				break;
			}
		}
	}

	protected void executeRawAction(Action action) {
		// For actions with style flag 16, each compatible secondary-selection action from the tool
		// manager runs first, each filtered by visibility, before the action itself.
		if (action.hasStyle(16)) {		
			for (Action eachAction: diagramController.getToolManager().getCompatibleSecondarySelectionsActions(action)) {
				if (eachAction.getVisibility() == 1) {
					eachAction.run();
				}
			}
		}		
		if (action.getVisibility() == 1) {
			action.run();
		}
	}
	
	/**
	 * Does nothing without a controller; otherwise the diagram is rebuilt before the selection is
	 * verified, so the check sees the changed structure, then feedback and a redraw follow.
	 */
	protected void executeTransactionalAction(Action action) {
		if (diagramController != null) {
			executeRawAction(action);
			diagramController.getDiagram().build();
			diagramController.verifyAndUpdateSelection();
			diagramController.updateSelectionFeedback();
			diagramController.invalidateRectangle(null);
		}
	}
	
	public void addSelectionChangedListener(
			ISelectionChangedListener listener) {
		selectionChangedListeners.add(listener);
	}

	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		selectionChangedListeners.remove(listener);		
	}

	public ISelection getSelection() {
		return selection;
	}

	/**
	 * Listeners are notified synchronously in registration order, each with its own event object.
	 */
	public void setSelection(ISelection selection) {
		this.selection = selection;
		for (ISelectionChangedListener selectionChangedListener: selectionChangedListeners) {
			selectionChangedListener.selectionChanged(new SelectionChangedEvent(this, selection));
		}
	}
	/**
	 * The view is never dirty and both save methods are empty, so the workbench has nothing to
	 * save here.
	 */
	public boolean isDirty() {
		return false;
	}
	public boolean isSaveAsAllowed() {
		return false;
	}
	public void doSave(IProgressMonitor monitor) {		
	}	
	public void doSaveAs() {		
	}
	public int promptToSaveOnClose() {
		return ISaveablePart2.YES; 
	}
	public boolean isSaveOnCloseNeeded() {
		return false;
	}
	
}
