/* Stand-in for the AUTOSAR 3.x meta-model class IPduTiming: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibexcore.corecommunication;

import autosar3x.genericstructure.infrastructure.ARObject;
import autosar3x.system.fibex.fibexcore.corecommunication.timing.CyclicTiming;
import autosar3x.system.fibex.fibexcore.corecommunication.timing.EventControlledTiming;

public class IPduTiming extends ARObject {
	public CyclicTiming getCyclicTiming() {
		return (CyclicTiming) get("cyclicTiming");
	}

	public EventControlledTiming getEventControlledTiming() {
		return (EventControlledTiming) get("eventControlledTiming");
	}
}
