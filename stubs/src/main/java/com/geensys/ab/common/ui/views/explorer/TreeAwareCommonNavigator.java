/* Stand-in for the host's system view, a CommonNavigator: the open AUTOSAR projects, each with its
 * "Topology" node and its packages, each package with its "Topology" node over the package's elements. */
package com.geensys.ab.common.ui.views.explorer;

import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.genericstructure.infrastructure.autosar.AUTOSAR;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

import com.geensys.ab.aat30.project.ui.mainBrowser.system.ProjectSystemTopologyCategory;
import com.geensys.ab.aat30.ui.mainBrowser.system.ARPackageSystemTopologyCategory;
import com.geensys.emf.extras.treeviewer.ContextItemProvider;

import java.util.ArrayList;
import java.util.List;

import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;

public class TreeAwareCommonNavigator extends CommonNavigator {

	@Override
	protected IAdaptable getInitialInput() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	public Viewer getViewer() {
		return getCommonViewer();
	}

	/** The view's content, refreshed when the workspace changes. */
	public static class Content implements ITreeContentProvider, IResourceChangeListener {
		private Viewer viewer;

		public Content() {
			ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		}

		public void dispose() {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			this.viewer = viewer;
		}

		public void resourceChanged(IResourceChangeEvent event) {
			Display.getDefault().asyncExec(() -> {
				if (viewer != null && !viewer.getControl().isDisposed())
					viewer.refresh();
			});
		}

		public Object[] getElements(Object input) {
			return getChildren(input);
		}

		public Object[] getChildren(Object o) {
			List<Object> children = new ArrayList<Object>();
			if (o instanceof IWorkspaceRoot root) {
				for (IProject p : root.getProjects())
					try {
						if (p.isOpen() && p.hasNature(EcorePlatformUtil.NATURE))
							children.add(p);
					} catch (Exception e) {
						e.printStackTrace();
					}
			} else if (o instanceof IProject p) {
				children.add(new ProjectSystemTopologyCategory(p));
				for (Resource r : EcorePlatformUtil.getFilteredResources(p, null))
					for (EObject root : r.getContents())
						children.addAll(((AUTOSAR) root).getTopLevelPackages());
			} else if (o instanceof ARPackage p) {
				children.add(new ContextItemProvider(ARPackageSystemTopologyCategory.INSTANCE, p));
				children.addAll(p.getSubPackages());
			} else if (o instanceof ContextItemProvider c) {
				children.addAll(((ARPackage) c.getValue()).getElements());
			} else if (o instanceof EObject e) {
				for (EObject child : e.eContents())
					if (child instanceof Identifiable)
						children.add(child);
			}
			return children.toArray();
		}

		public Object getParent(Object o) {
			if (o instanceof ContextItemProvider c)
				return c.getValue();
			if (o instanceof ProjectSystemTopologyCategory c)
				return c.getWrapped();
			if (o instanceof IProject p)
				return p.getParent();
			if (o instanceof EObject e) {
				EObject container = e.eContainer();
				if (container instanceof AUTOSAR)
					return WorkspaceSynchronizer.getFile(e.eResource()).getProject();
				if (container instanceof ARPackage && !(e instanceof ARPackage))
					return new ContextItemProvider(ARPackageSystemTopologyCategory.INSTANCE, container);
				return container;
			}
			return null;
		}

		public boolean hasChildren(Object o) {
			return getChildren(o).length > 0;
		}
	}

	/** The view's labels: a Topology node reads "Topology", an element its short name. */
	public static class Labels extends LabelProvider {
		@Override
		public String getText(Object o) {
			if (o instanceof ProjectSystemTopologyCategory || o instanceof ContextItemProvider)
				return "Topology";
			if (o instanceof IProject p)
				return p.getName();
			return o instanceof Identifiable i ? i.getShortName() : String.valueOf(o);
		}

		@Override
		public Image getImage(Object o) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(o instanceof IProject ? IDE.SharedImages.IMG_OBJ_PROJECT
					: o instanceof Identifiable && !(o instanceof ARPackage) ? ISharedImages.IMG_OBJ_ELEMENT : ISharedImages.IMG_OBJ_FOLDER);
		}
	}
}
