/* Stand-in for the diagram kit's controller: shows a Diagram on an SWT control (or on none, to
   measure it), with zoom and grid actions, a selection, tool tips, data by key and tool bars of
   actions. The other kit's controller is built on it. */
package com.geensys.swt.diagrams;

import com.geensys.swt.geometry.Geometry;
import com.geensys.swt.graphics.DrawingKit;
import com.geensys.swt.graphics.GC;

import elorn.actions.Action;
import elorn.actions.ActionExecuter;
import elorn.geometry.Transformation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPart;

public class DiagramController implements EditingContext {
	private static final float GRID = 10;
	private final Diagram diagram;
	private final Control control;
	private float scale, dx, dy;
	private boolean grid, snap;
	private final List<Element> selection = new ArrayList<Element>();
	private final float[] mouse = new float[2];
	private final Map<Object, Object> data = new HashMap<Object, Object>();
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private final ToolManager toolManager = new ToolManager();
	private ActionExecuter actionExecuter;

	private final Action zoomIn = new Action.Stub("Zoom In") {
		public void run() {
			scale *= 1.25f;
		}
	};
	private final Action zoomOut = new Action.Stub("Zoom Out") {
		public void run() {
			scale /= 1.25f;
		}
	};
	private final Action fitToPage = new Action.Stub("Fit") {
		public void run() {
			fitToPage();
		}
	};
	private final Action showGrid = new Action.Stub("Grid") {
		public void run() {
			grid = !grid;
		}
	};
	private final Action snapToGrid = new Action.Stub("Snap") {
		public void run() {
			snap = !snap;
		}
	};

	/** destinationKind: the project passes 0 (the screen); control may be null to measure only. */
	public DiagramController(Diagram diagram, int destinationKind, float scale, Control control) {
		this.diagram = diagram;
		this.scale = scale;
		this.control = control;
		if (control == null)
			return;
		control.addListener(SWT.Paint, e -> paint(e.gc));
		control.addListener(SWT.MouseMove, e -> setMouse(e));
		control.addListener(SWT.MouseDown, e -> {
			setMouse(e);
			select(findElementUnder(modelPoint(), Element.class));
		});
		for (ScrollBar bar : control instanceof Scrollable ? new ScrollBar[] { ((Scrollable) control).getHorizontalBar(), ((Scrollable) control).getVerticalBar() } : new ScrollBar[0])
			if (bar != null)
				bar.addListener(SWT.Selection, e -> {
					if ((bar.getStyle() & SWT.HORIZONTAL) != 0)
						dx = -bar.getSelection();
					else
						dy = -bar.getSelection();
					invalidate(null);
				});
		control.addListener(SWT.MouseHover, e -> {
			setMouse(e);
			float[] point = modelPoint();
			Element element = findElementUnder(point, Element.class);
			if (element == null || !element.toolTipRequest(point, this))
				showBalloon(null);
		});
	}

	/** Draws the diagram's elements on gc, in diagram units (gc's transformation already set). */
	static void draw(org.eclipse.swt.graphics.GC gc, Diagram diagram, DisplayingContext context) {
		gc.setAntialias(SWT.ON);
		gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
		gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_WHITE));
		diagram.display(new GC(gc), context);
	}

	private void paint(org.eclipse.swt.graphics.GC gc) {
		updateZoomScrollIndicators();
		Point size = control.getSize();
		gc.setBackground(control.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		gc.fillRectangle(0, 0, size.x, size.y);
		Transform transform = new Transform(gc.getDevice(), scale, 0, 0, scale, dx, dy);
		gc.setTransform(transform);
		if (grid) {
			float[] area = { 0, 0, size.x, size.y };
			Transformation.transform(getTransformationMatrix(), area);
			gc.setForeground(control.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			for (float x = (float) Math.floor(area[0] / GRID) * GRID; x < area[2]; x += GRID)
				gc.drawLine(Math.round(x), Math.round(area[1]), Math.round(x), Math.round(area[3]));
			for (float y = (float) Math.floor(area[1] / GRID) * GRID; y < area[3]; y += GRID)
				gc.drawLine(Math.round(area[0]), Math.round(y), Math.round(area[2]), Math.round(y));
		}
		draw(gc, diagram, this);
		gc.setForeground(control.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		gc.setLineStyle(SWT.LINE_DOT);
		for (Element element : selection) {
			float[] bounds = Geometry.emptyRectangle();
			element.getBounds(bounds, this);
			Geometry.expandRectangle(bounds, 3, 3);
			DrawingKit.drawRectangle(new GC(gc), bounds, false);
		}
		gc.setTransform(null);
		transform.dispose();
	}

	private void fitToPage() {
		float[] bounds = diagram.getElementsBounds(this);
		Point size = control.getSize();
		float width = bounds[2] - bounds[0], height = bounds[3] - bounds[1];
		if (width > 0 && height > 0) {
			scale = Math.min((size.x - 20) / width, (size.y - 20) / height);
			dx = 10 - bounds[0] * scale;
			dy = 10 - bounds[1] * scale;
		}
	}

	private void setMouse(Event event) {
		mouse[0] = event.x;
		mouse[1] = event.y;
	}

	private float[] modelPoint() {
		float[] point = mouse.clone();
		Transformation.transform(getTransformationMatrix(), point);
		return point;
	}

	private void select(Element element) {
		selection.clear();
		if (element != null)
			selection.add(element);
		changes.firePropertyChange(new PropertyChangeEvent(this, "selection", null, selection));
		invalidate(null);
	}

	/** The last point the pointer was at on the control, in control pixels (snapped to the grid when asked). */
	public float[] getMousePoint() {
		float[] point = mouse.clone();
		if (snap) {
			point[0] = Math.round((point[0] - dx) / (GRID * scale)) * GRID * scale + dx;
			point[1] = Math.round((point[1] - dy) / (GRID * scale)) * GRID * scale + dy;
		}
		return point;
	}

	/** From control pixels to diagram units, for Transformation.transform. */
	public float[] getTransformationMatrix() {
		return new float[] { 1 / scale, 0, 0, 1 / scale, -dx / scale, -dy / scale };
	}

	/** The top-most element of that type hit at point (diagram units), or null. */
	public Element findElementUnder(float[] point, Class<?> type) {
		List<Element> hits = new ArrayList<Element>();
		for (Element element : diagram.getElements())
			element.hitTesting(point, null, 0, hits, this);
		for (int i = hits.size() - 1; i >= 0; i--)
			if (type.isInstance(hits.get(i)))
				return hits.get(i);
		return null;
	}

	public List<? extends Element> getSelectedElements() {
		return selection;
	}

	/** After a build: keeps selected the new elements of the models that were selected. */
	public void verifyAndUpdateSelection() {
		List<Element> kept = new ArrayList<Element>();
		for (Element element : diagram.getElements())
			for (Element old : selection)
				if (element == old || (element.getModel() != null && element.getModel() == old.getModel())) {
					kept.add(element);
					break;
				}
		selection.clear();
		selection.addAll(kept);
	}

	public void updateSelectionFeedback() {
		invalidate(null);
	}

	/** Redraws the control (all of it, whatever the rectangle). */
	public void invalidate(float[] rectangle) {
		if (control != null && !control.isDisposed())
			control.redraw();
	}

	public void invalidateRectangle(float[] rectangle) {
		invalidate(rectangle);
	}

	/** Fits the control's scroll bars, when it has some, to the diagram at the current zoom. */
	public void updateZoomScrollIndicators() {
		if (!(control instanceof Scrollable) || control.isDisposed())
			return;
		float[] bounds = diagram.getElementsBounds(this);
		Point size = control.getSize();
		ScrollBar horizontal = ((Scrollable) control).getHorizontalBar(), vertical = ((Scrollable) control).getVerticalBar();
		if (horizontal != null)
			horizontal.setValues(Math.round(-dx), 0, Math.max(size.x, Math.round(bounds[2] * scale) + 10), size.x, 10, size.x);
		if (vertical != null)
			vertical.setValues(Math.round(-dy), 0, Math.max(size.y, Math.round(bounds[3] * scale) + 10), size.y, 10, size.y);
	}

	public Control getControl() {
		return control;
	}

	public Diagram getDiagram() {
		return diagram;
	}

	/** The kit needs nothing from the part it is shown in. */
	public void setEmbeddingEditor(IWorkbenchPart part) {
	}

	/** Runs the actions chosen in the tool bars; without one they run directly. */
	public void setActionExecuter(ActionExecuter actionExecuter) {
		this.actionExecuter = actionExecuter;
	}

	/** Listeners get "selection" when the user selects (a click on an element or on nothing). */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public <T> T getData(Class<T> key) {
		return key.cast(data.get(key));
	}

	public void setData(Class<?> key, Object value) {
		data.put(key, value);
	}

	public void showBalloon(String text) {
		if (control != null)
			control.setToolTipText(text);
	}

	public Action getZoomInAction() {
		return zoomIn;
	}

	public Action getZoomOutAction() {
		return zoomOut;
	}

	public Action getFitToPageAction() {
		return fitToPage;
	}

	public Action getShowGridAction() {
		return showGrid;
	}

	public Action getSnapToGridAction() {
		return snapToGrid;
	}

	public ToolManager getToolManager() {
		return toolManager;
	}

	/** The actions of the selection-dependent tool bar: none here. */
	protected List<? extends Action> getSelectionDependentActions() {
		return List.of();
	}

	private void execute(Action action) {
		if (actionExecuter != null)
			actionExecuter.executeAction(action);
		else if (action.getVisibility() == 1)
			action.run();
		toolManager.refreshSelectionDependentToolBars();
		invalidate(null);
	}

	/** The controller's tool bars, each in an item of a cool bar. */
	public class ToolManager {
		private ToolBar selectionBar;

		public void createZoomToolbar(CoolBar coolBar, List<? extends Action> actions, int orientation) {
			ToolBar toolBar = createToolBar(coolBar, orientation);
			for (Action action : actions)
				createToolItem(action, toolBar);
		}

		/** Filled with getSelectionDependentActions() on the first refresh that has some. */
		public void createSelectionDependentToolbar(CoolBar coolBar, int orientation) {
			selectionBar = createToolBar(coolBar, orientation);
			refreshSelectionDependentToolBars();
		}

		/** Actions run with an action of style 16: this kit has none. */
		public <A extends Action> List<A> getCompatibleSecondarySelectionsActions(A action) {
			return List.of();
		}

		public void createToolItem(Action action, ToolBar toolBar) {
			ToolItem item = new ToolItem(toolBar, SWT.PUSH);
			item.setData(action);
			item.setToolTipText(action.getLabel());
			item.setText(action.getLabel());
			item.setImage(action.getImage());
			item.addListener(SWT.Selection, e -> execute(action));
			if (toolBar.getParent() instanceof CoolBar)
				for (CoolItem coolItem : ((CoolBar) toolBar.getParent()).getItems())
					if (coolItem.getControl() == toolBar) {
						Point size = toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
						coolItem.setSize(coolItem.computeSize(size.x, size.y));
					}
		}

		/** Greys the items of the actions whose visibility is not 1. */
		public void refreshSelectionDependentToolBars() {
			if (selectionBar == null || selectionBar.isDisposed())
				return;
			if (selectionBar.getItemCount() == 0)
				for (Action action : getSelectionDependentActions())
					createToolItem(action, selectionBar);
			for (ToolItem item : selectionBar.getItems())
				item.setEnabled(((Action) item.getData()).getVisibility() == 1);
		}

		private ToolBar createToolBar(CoolBar coolBar, int orientation) {
			ToolBar toolBar = new ToolBar(coolBar, SWT.FLAT | orientation);
			new CoolItem(coolBar, SWT.NONE).setControl(toolBar);
			return toolBar;
		}
	}
}
