/* Stand-in for the host's system view node "Topology" of an AUTOSAR project. */
package com.geensys.ab.aat30.project.ui.mainBrowser.system;

import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.genericstructure.infrastructure.autosar.AUTOSAR;

import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.resource.Resource;

public class ProjectSystemTopologyCategory {
	private final IProject project;

	public ProjectSystemTopologyCategory(IProject project) {
		this.project = project;
	}

	public Object getWrapped() {
		return project;
	}

	/** The first top-level package of the project's model, null when there is none. */
	public ARPackage getPackageFromProject() {
		for (Resource r : EcorePlatformUtil.getFilteredResources(project, AutosarPreferenceUtil.getAutosarRelease(project)))
			if (!r.getContents().isEmpty() && !((AUTOSAR) r.getContents().get(0)).getTopLevelPackages().isEmpty())
				return ((AUTOSAR) r.getContents().get(0)).getTopLevelPackages().get(0);
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProjectSystemTopologyCategory && project.equals(((ProjectSystemTopologyCategory) o).project);
	}

	@Override
	public int hashCode() {
		return project.hashCode();
	}
}
