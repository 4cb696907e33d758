/* Stand-in for Artop's AutosarReleaseDescriptor: the AUTOSAR release a project's model follows. */
package org.artop.aal.common.metamodel;

public class AutosarReleaseDescriptor {
	public static final AutosarReleaseDescriptor AUTOSAR_3X = new AutosarReleaseDescriptor();
}
