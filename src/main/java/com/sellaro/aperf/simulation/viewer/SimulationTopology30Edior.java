/*
 * Makes the topology diagram canvas a text drag source. Dragging a selected physical channel
 * carries its fully qualified name and its element's background colour as "name,red,green,blue".
 * createDiagramController builds the controller through the superclass, adds the drag source to
 * the controller's control, and then returns the controller. The drag listener reads the selection
 * from the editor's diagramController field each time a drop needs data.
 */
package com.sellaro.aperf.simulation.viewer;

import autosar3x.system.fibex.fibexcore.coretopology.PhysicalChannel;

import com.geensys.ab.common30.utils.IdentifiableUtil30;
import com.geensys.autosar.diagram.topology30.editors.TopologyDiagramController;
import com.geensys.autosar.diagram.topology30.editors.TopologyEditor30;
import com.geensys.autosar.diagram.topology30.element.PhysicalChannelElement;
import com.geensys.swt.diagrams.Diagram;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SimulationTopology30Edior extends TopologyEditor30{

	
	public static String EDITOR_ID = "com.geensys.autosar.diagram.simulationTopology30"; //$NON-NLS-1$

	@Override
	public void createPartControl(Composite parent) {
        super.createPartControl(parent);
	}
	
	/**
	 * The body is empty, so this editor sets up no actions of its own.
	 */
	protected void initializeActions() {
	}
	
	@Override
	protected TopologyDiagramController createDiagramController(Diagram diagram, Control control, int viewType) {
		TopologyDiagramController diagramController=super.createDiagramController(diagram, control, viewType);
		// Copy and move are both offered to the drop target, with plain text as the only transfer
		// type.
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		DragSource source = new DragSource(diagramController.getControl(), operations);
		Transfer[] types = new Transfer[] {TextTransfer.getInstance()};
		source.setTransfer(types); 
		source.addDragListener(new DragSourceAdapter() { 
		    public void dragSetData(DragSourceEvent event) { 
		    	// doit is always true, so the drag goes ahead even when nothing qualifies. The
		    	// payload stays null unless the first selected element is a PhysicalChannelElement
		    	// whose model is a PhysicalChannel and whose background colour is non-null.
		    	event.data = null;
		    	event.doit=true;
		    	if(!SimulationTopology30Edior.this.diagramController.getSelectedElements().isEmpty()
		    			&& SimulationTopology30Edior.this.diagramController.getSelectedElements().get(0) instanceof PhysicalChannelElement) {
		    		PhysicalChannelElement psp = (PhysicalChannelElement) SimulationTopology30Edior.this.diagramController.getSelectedElements().get(0);
		    		Object model = psp.getModel();
		    		if(model instanceof PhysicalChannel) {
		    			PhysicalChannel phy = (PhysicalChannel) model;
					    String busName = IdentifiableUtil30.getFullyQualifiedName(phy);
					    RGB bgcolor = psp.getBgcolor();
					    if(bgcolor!=null) {
					    	// Example: a channel named N drawn in red 255, green 0, blue 0 gives
					    	// "N,255,0,0".
					    	event.data = busName+","+bgcolor.red+","+bgcolor.green+","+bgcolor.blue;
					    }
		    		}
		    	}
		    	
		    }
		});
		return diagramController;
	}

	/**
	 * The body is empty, so this editor leaves the status bar unchanged.
	 */
	protected void updateStatusBar() {}

}
