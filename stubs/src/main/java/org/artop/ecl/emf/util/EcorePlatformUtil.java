/* Stand-in for Artop's EcorePlatformUtil: the model resources of a project, one Autosar3xResourceImpl
 * per .arxml file of an open project with the AUTOSAR nature, read again when its file changes. */
package org.artop.ecl.emf.util;

import autosar3x.util.Autosar3xResourceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class EcorePlatformUtil {
	public static final String NATURE = "org.artop.aal.workspace.autosarnature";

	private static final Map<IFile, Resource> resources = new HashMap<IFile, Resource>();

	private static final Map<IProject, List<Resource>> lastResolved = new HashMap<IProject, List<Resource>>();

	public static synchronized List<Resource> getFilteredResources(IProject project, AutosarReleaseDescriptor release) {
		final List<Resource> result = new ArrayList<Resource>();
		try {
			if (project.isOpen() && project.hasNature(NATURE))
				project.accept(r -> {
					if (r instanceof IFile && "arxml".equals(r.getFileExtension()))
						result.add(load((IFile) r));
					return true;
				});
		} catch (CoreException e) {
			e.printStackTrace();
		}
		if (!result.equals(lastResolved.get(project))) {
			Autosar3xResourceImpl.resolve(result);
			lastResolved.put(project, result);
		}
		return result;
	}

	private static Resource load(IFile file) throws CoreException {
		Resource resource = resources.get(file);
		if (resource == null || resource.getTimeStamp() != file.getModificationStamp()) {
			resource = new Autosar3xResourceImpl(URI.createPlatformResourceURI(file.getFullPath().toString(), true));
			try {
				resource.load(file.getContents(true), null);
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
			resource.setTimeStamp(file.getModificationStamp());
			resources.put(file, resource);
		}
		return resource;
	}
}
