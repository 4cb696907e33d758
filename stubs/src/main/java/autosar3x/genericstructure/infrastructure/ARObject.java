/* Stand-in for the AUTOSAR 3.x meta-model class ARObject: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.genericstructure.infrastructure;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class ARObject extends DynamicEObjectImpl {
	protected Object get(String feature) {
		return eGet(eClass().getEStructuralFeature(feature));
	}

	@SuppressWarnings("unchecked")
	protected <T> EList<T> list(String feature) {
		return (EList<T>) get(feature);
	}
}
