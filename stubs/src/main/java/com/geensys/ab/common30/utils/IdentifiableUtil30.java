/* Stand-in for the tool layer's IdentifiableUtil30: names of AUTOSAR 3.x elements. */
package com.geensys.ab.common30.utils;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

import org.eclipse.emf.ecore.EObject;

public class IdentifiableUtil30 {
	/** "/Pkg/Cluster/Channel": the short names of the element and its identifiable containers. */
	public static String getFullyQualifiedName(EObject element) {
		String name = "";
		for (EObject o = element; o != null; o = o.eContainer())
			if (o instanceof Identifiable)
				name = "/" + ((Identifiable) o).getShortName() + name;
		return name;
	}
}
