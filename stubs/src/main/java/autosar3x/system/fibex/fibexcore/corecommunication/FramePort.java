/* Stand-in for the AUTOSAR 3.x meta-model class FramePort: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibexcore.corecommunication;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationConnector;

public class FramePort extends Identifiable {
	public communicationDirectionType getCommunicationDirection() {
		String direction = (String) get("communicationDirection");
		return direction == null ? null : communicationDirectionType.valueOf(direction);
	}

	public CommunicationConnector getCommunicationConnector() {
		return (CommunicationConnector) eContainer();
	}
}
