/* Stand-in for the AUTOSAR 3.x meta-model class CyclicTiming: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibexcore.corecommunication.timing;

import autosar3x.genericstructure.infrastructure.ARObject;

public class CyclicTiming extends ARObject {
	public TimeRangeType getRepeatingTime() {
		return (TimeRangeType) get("repeatingTime");
	}

	public TimeRangeType getStartingTime() {
		return (TimeRangeType) get("startingTime");
	}
}
