/* Stand-in for the AUTOSAR 3.x meta-model class CanFrameTriggering: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibex4can.cancommunication;

import autosar3x.system.fibex.fibexcore.corecommunication.FrameTriggering;

public class CanFrameTriggering extends FrameTriggering {
	public Integer getIdentifier() {
		return (Integer) get("identifier");
	}
}
