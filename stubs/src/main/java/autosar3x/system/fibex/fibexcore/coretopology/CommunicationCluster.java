/* Stand-in for the AUTOSAR 3.x meta-model class CommunicationCluster: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibexcore.coretopology;

import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import org.eclipse.emf.common.util.EList;

public class CommunicationCluster extends Identifiable {
	/** Bus speed in bit/s. */
	public Double getSpeed() {
		return (Double) get("speed");
	}

	public EList<PhysicalChannel> getPhysicalChannels() {
		return list("physicalChannels");
	}

	public ARPackage getARPackage() {
		return (ARPackage) eContainer();
	}
}
