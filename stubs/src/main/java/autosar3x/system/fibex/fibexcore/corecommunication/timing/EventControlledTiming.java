/* Stand-in for the AUTOSAR 3.x meta-model class EventControlledTiming: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibexcore.corecommunication.timing;

import autosar3x.genericstructure.infrastructure.ARObject;

public class EventControlledTiming extends ARObject {
	public TimeRangeType getDebounceTime() {
		return (TimeRangeType) get("debounceTime");
	}
}
