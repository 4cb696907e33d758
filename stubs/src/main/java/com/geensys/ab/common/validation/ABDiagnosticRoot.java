/* Stand-in for the validation host's diagnostic root: the diagnostics of one validation, written as
   markers in one workspace operation; the label decorators are then refreshed. */
package com.geensys.ab.common.validation;

import com.geensys.ab.common.validation.iresource.IResourceDiagnostic;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;

public class ABDiagnosticRoot {

	public static final String MARKER_TYPE = "ecl.emf.validation.problem.marker";

	final List<IResourceDiagnostic> diagnostics = new ArrayList<IResourceDiagnostic>();

	public void createMarkers() {
		try {
			ResourcesPlugin.getWorkspace().run(monitor -> {
				for (IResourceDiagnostic diagnostic : diagnostics) {
					diagnostic.createMarker();
				}
			}, null, IWorkspace.AVOID_UPDATE, null);
		} catch (CoreException e) {
			Platform.getLog(ABDiagnosticRoot.class).log(e.getStatus());
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			for (IConfigurationElement decorator : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.decorators")) {
				PlatformUI.getWorkbench().getDecoratorManager().update(decorator.getAttribute("id"));
			}
		});
	}
}
