/* Stand-in for the AUTOSAR 3.x meta-model class AUTOSAR: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.genericstructure.infrastructure.autosar;

import autosar3x.genericstructure.infrastructure.ARObject;
import org.eclipse.emf.common.util.EList;

public class AUTOSAR extends ARObject {
	public EList<ARPackage> getTopLevelPackages() {
		return list("arPackages");
	}
}
