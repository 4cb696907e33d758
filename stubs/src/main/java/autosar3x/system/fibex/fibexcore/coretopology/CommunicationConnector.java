/* Stand-in for the AUTOSAR 3.x meta-model class CommunicationConnector: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibexcore.coretopology;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.system.fibex.fibexcore.corecommunication.FramePort;
import org.eclipse.emf.common.util.EList;

public class CommunicationConnector extends Identifiable {
	public EcuInstance getEcuInstance() {
		return (EcuInstance) eContainer();
	}

	public PhysicalChannel getChannel() {
		return (PhysicalChannel) get("channel");
	}

	public EList<FramePort> getEcuCommPortInstances() {
		return list("ecuCommPortInstances");
	}
}
