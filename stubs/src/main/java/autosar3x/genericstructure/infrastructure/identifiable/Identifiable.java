/* Stand-in for the AUTOSAR 3.x meta-model class Identifiable: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.genericstructure.infrastructure.identifiable;

import autosar3x.genericstructure.infrastructure.ARObject;

public class Identifiable extends ARObject {
	public String getShortName() {
		return (String) get("shortName");
	}
}
