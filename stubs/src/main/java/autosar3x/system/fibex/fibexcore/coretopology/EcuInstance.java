/* Stand-in for the AUTOSAR 3.x meta-model class EcuInstance: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibexcore.coretopology;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import org.eclipse.emf.common.util.EList;

public class EcuInstance extends Identifiable {
	public EList<CommunicationConnector> getConnectors() {
		return list("connectors");
	}
}
