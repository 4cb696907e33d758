/* Stand-in for the AUTOSAR 3.x meta-model class FrameTriggering: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibexcore.corecommunication;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.system.fibex.fibexcore.coretopology.PhysicalChannel;
import org.eclipse.emf.common.util.EList;

public class FrameTriggering extends Identifiable {
	public PhysicalChannel getPhysicalChannel() {
		return (PhysicalChannel) eContainer();
	}

	public Frame getFrame() {
		return (Frame) get("frame");
	}

	public EList<FramePort> getFramePorts() {
		return list("framePorts");
	}
}
