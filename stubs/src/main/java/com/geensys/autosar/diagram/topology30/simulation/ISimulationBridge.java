/* Stand-in for the topology editor's simulation bridge: what the editor asks of a simulation put in
   its controller's data (DiagramController.setData(ISimulationBridge.class, bridge)). */
package com.geensys.autosar.diagram.topology30.simulation;

import autosar3x.genericstructure.infrastructure.ARObject;

import com.geensys.swt.actions.Action;

import java.util.List;

public interface ISimulationBridge {

	/** Shown in the editor's tool bar, greyed while their visibility is not 1. */
	List<Action> getSimulationActions();

	/** The value shown beside a channel, connector or ECU. */
	String getDisplay(ARObject selection);

	String getToolTip(ARObject selection);

	/** busName: the channel's fully qualified name. */
	boolean busIsBusy(String busName);

	/** Called when the editor closes. */
	void dispose();
}
