package com.sellaro.aperf.simulation.structure;

import com.geensys.autosar.diagram.topology30.simulation.ISimulationBridge;

/**
 * Abstract class to run the simulation
 */
public abstract class AbstractSimulationBridge implements ISimulationBridge {

}
