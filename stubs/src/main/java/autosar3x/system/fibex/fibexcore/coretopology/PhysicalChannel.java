/* Stand-in for the AUTOSAR 3.x meta-model class PhysicalChannel: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibexcore.coretopology;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.system.fibex.fibexcore.corecommunication.FrameTriggering;
import autosar3x.system.fibex.fibexcore.corecommunication.IPduTriggering;
import org.eclipse.emf.common.util.EList;

public class PhysicalChannel extends Identifiable {
	public CommunicationCluster getCommunicationCluster() {
		return (CommunicationCluster) eContainer();
	}

	public EList<FrameTriggering> getFrameTriggerings() {
		return list("frameTriggerings");
	}

	public EList<IPduTriggering> getIPduTriggerings() {
		return list("iPduTriggerings");
	}
}
