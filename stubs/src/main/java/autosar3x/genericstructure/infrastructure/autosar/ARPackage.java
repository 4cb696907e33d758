/* Stand-in for the AUTOSAR 3.x meta-model class ARPackage: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.genericstructure.infrastructure.autosar;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import org.eclipse.emf.common.util.EList;

public class ARPackage extends Identifiable {
	public EList<Identifiable> getElements() {
		return list("elements");
	}

	public EList<ARPackage> getSubPackages() {
		return list("subPackages");
	}
}
