/* Stand-in for EMF Workspace's WorkspaceSynchronizer (not served): the workspace file of a resource. */
package org.eclipse.emf.workspace.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.resource.Resource;

public class WorkspaceSynchronizer {
	public static IFile getFile(Resource resource) {
		return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(resource.getURI().toPlatformString(true)));
	}
}
