/* Stand-in for the AUTOSAR 3.x meta-model class Frame: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibexcore.corecommunication;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import org.eclipse.emf.common.util.EList;

public class Frame extends Identifiable {
	/** Length in bytes. */
	public Integer getFrameLength() {
		return (Integer) get("frameLength");
	}

	public EList<PduToFrameMapping> getPduToFrameMappings() {
		return list("pduToFrameMappings");
	}
}
