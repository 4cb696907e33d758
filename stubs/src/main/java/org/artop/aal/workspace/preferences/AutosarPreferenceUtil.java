/* Stand-in for Artop's AutosarPreferenceUtil: the AUTOSAR release of a project, 3.x the only one here. */
package org.artop.aal.workspace.preferences;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.eclipse.core.resources.IProject;

public class AutosarPreferenceUtil {
	public static AutosarReleaseDescriptor getAutosarRelease(IProject project) {
		return AutosarReleaseDescriptor.AUTOSAR_3X;
	}
}
