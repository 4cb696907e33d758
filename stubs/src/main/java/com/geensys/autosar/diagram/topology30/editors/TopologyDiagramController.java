/* Stand-in for the topology editor's diagram controller: its selection-dependent tool bar holds the
   actions of the simulation bridge set in its data. */
package com.geensys.autosar.diagram.topology30.editors;

import com.geensys.autosar.diagram.topology30.simulation.ISimulationBridge;
import com.geensys.swt.diagrams.Diagram;
import com.geensys.swt.diagrams.DiagramController;

import elorn.actions.Action;

import java.util.List;

import org.eclipse.swt.widgets.Control;

public class TopologyDiagramController extends DiagramController {

	public TopologyDiagramController(Diagram diagram, int viewType, float scale, Control control) {
		super(diagram, viewType, scale, control);
	}

	@Override
	protected List<? extends Action> getSelectionDependentActions() {
		ISimulationBridge bridge = getData(ISimulationBridge.class);
		return bridge == null ? List.of() : bridge.getSimulationActions();
	}
}
