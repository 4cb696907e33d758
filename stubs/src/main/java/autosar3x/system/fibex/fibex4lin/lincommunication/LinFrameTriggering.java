/* Stand-in for the AUTOSAR 3.x meta-model class LinFrameTriggering: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibex4lin.lincommunication;

import autosar3x.system.fibex.fibexcore.corecommunication.FrameTriggering;

public class LinFrameTriggering extends FrameTriggering {
	public Integer getIdentifier() {
		return (Integer) get("identifier");
	}
}
