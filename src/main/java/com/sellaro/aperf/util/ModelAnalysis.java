package com.sellaro.aperf.util;

import autosar3x.system.fibex.fibexcore.corecommunication.FrameTriggering;
import autosar3x.system.fibex.fibexcore.corecommunication.IPduTriggering;
import autosar3x.system.fibex.fibexcore.corecommunication.SignalIPdu;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationCluster;
import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;
import autosar3x.system.fibex.fibexcore.coretopology.PhysicalChannel;
import autosar3x.util.Autosar3xResourceImpl;

import com.geensys.ab.common.ui.views.explorer.TreeAwareCommonNavigator;
import com.geensys.ab.common.validation.ABDiagnosticRoot;
import com.geensys.ab.common.validation.ABDiagnostician;
import com.geensys.ab.common30.utils.AutosarUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonViewer;

/**
 * Used through the single eINSTANCE; the constructor is private.
 */
public class ModelAnalysis {
	
	/**
	 * Single instance.
	 */
	public static final ModelAnalysis eINSTANCE = new ModelAnalysis();
	
	private ModelAnalysis() {}
	
    /**
     * Find an Autosar object in the project from its absolute qualified name.
     * 
     * @param <E>				A generic class variable
     * @param project			Project
     * @param clazz				Class of the searched object
     * @param absoluteQualifiedName		Absolute qualified name of the searched object (Example: "/System/EcuInstance1/PhysicalChannelA/FrameTriggeringX/IPduTriggeringZ")
     * @return	An instance of the class passed as parameter, null if not found
     */
	public <E> E findAutosarObject(IProject project, Class<E> clazz, String absoluteQualifiedName) {
		// The type query is appended to the qualified path. For example, "/System/EcuInstance1"
		// with EcuInstance.class gives "/System/EcuInstance1?type=EcuInstance".
		String fragment = absoluteQualifiedName+"?type="+clazz.getSimpleName();
		List<Resource> arResources = EcorePlatformUtil.getFilteredResources(project, AutosarPreferenceUtil.getAutosarRelease(project));
		
		// Only Autosar3xResourceImpl resources are searched; other resources in the filtered list
		// are skipped.
		for (Resource resource : arResources)
			if (resource instanceof Autosar3xResourceImpl) {
				EObject tmp = resource.getEObject(fragment);
				// isInstance is false for null as well as for a wrong type, so a miss in one
				// resource falls through to the next. The first matching resource in list order
				// wins.
				if (clazz.isInstance(tmp)) {
					return (E)tmp;
				}
			}
		return null;
	}
	
	private <E extends EObject> List<E> findAutosarObjects(IProject project, Class<E> clazz) {
		List<E> autosarObjects = new ArrayList<E>();
		List<Resource> arResources = EcorePlatformUtil.getFilteredResources(project, AutosarPreferenceUtil.getAutosarRelease(project));
		
		for (Resource resource : arResources) {
			if (resource instanceof Autosar3xResourceImpl) {
				// Results from every matching resource are gathered, so the list is empty, never
				// null, when nothing is found.
				TreeIterator<E> iter = AutosarUtil.instanceIterator(resource.getAllContents(), clazz);
				while (iter.hasNext()) {
					autosarObjects.add(iter.next());
				}
			}
		}
		
		return autosarObjects;
	}
	
	public List<FrameTriggering> findFrameTriggerings(IProject project) {
		return findAutosarObjects(project, FrameTriggering.class);
	}
	
	public FrameTriggering findFrameTriggering(IProject project, String absoluteQualifiedName) {
		return findAutosarObject(project, FrameTriggering.class, absoluteQualifiedName);
	}
	
	public List<IPduTriggering> findIPduTriggerings(IProject project) {
		return findAutosarObjects(project, IPduTriggering.class);
	}
	
	public List<EcuInstance> findEcuInstances(IProject project) {
		return findAutosarObjects(project, EcuInstance.class);
	}
	
	public EcuInstance findEcuInstance(IProject project, String absoluteQualifiedName) {
		return findAutosarObject(project, EcuInstance.class, absoluteQualifiedName);
	}
	
	public List<CommunicationCluster> findCommunicationClusters(IProject project) {
		return findAutosarObjects(project, CommunicationCluster.class);
	}
	
	public CommunicationCluster findCommunicationCluster(IProject project, String absoluteQualifiedName) {
		return findAutosarObject(project, CommunicationCluster.class, absoluteQualifiedName);
	}
	
	public PhysicalChannel findPhysicalChannel(IProject project, String absoluteQualifiedName) {
		return findAutosarObject(project, PhysicalChannel.class, absoluteQualifiedName);
	}
	
	public List<SignalIPdu> findSignalIPdus(IProject project) {
		return findAutosarObjects(project, SignalIPdu.class);
	}
	
	
	/**
	 * Holds the navigator from the most recent view search, null when no matching view was found.
	 */
	private TreeAwareCommonNavigator currentNavigator;
	
	/**
	 * Create a selection in the view with the given id.
	 * 
	 * @param viewId		View Id
	 * @param eObject		Autosar object
	 */
	public void selectInActiveView(String viewId, EObject eObject) {
		List<EObject> collection = new ArrayList<EObject>();
		collection.add(eObject);
		selectInActiveView(viewId, collection);
	}
	
	private void selectInActiveView(final String viewId, final Collection<EObject> objects) {	
		// search in the view of all the pages
		currentNavigator = null;
		IWorkbenchPage[] pages = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages();
		for (IWorkbenchPage page : pages) {
			IViewReference[] viewReferences = page.getViewReferences();
			
			for (IViewReference viewReference : viewReferences) {
				// getView(false) does not create the view, so views not yet opened give null and
				// are skipped by the instanceof test.
				if (viewId.equals(viewReference.getId()) && viewReference.getView(false) instanceof TreeAwareCommonNavigator) {
					currentNavigator = (TreeAwareCommonNavigator) viewReference.getView(false);
					// This leaves only the inner loop, so a match on a later page replaces one
					// found on an earlier page.
					break;
				}
			}
		}
		
		// Runs asynchronously, so this method returns before the selection is made. The runnable
		// reads currentNavigator when it runs, not when it is queued.
		runInUIThread(new Runnable() { 
			public void run() { 
				Tree tree = null;
				CommonViewer viewer = null;
				if (currentNavigator != null) {
					viewer = currentNavigator.getCommonViewer();
				}
				if (viewer != null) {
					tree = viewer.getTree();
				}
				
				try {
					// Redraw is suspended only when several objects are selected. The finally
					// block restores it even if selectReveal throws.
					if (objects.size() > 1 && tree != null) {
						// Avoid multiple refreshes of Views
						tree.setRedraw(false); // Freeze UI
					}
					if (currentNavigator != null) {
						((CommonViewer)currentNavigator.getViewer()).getTree().setRedraw(false);
						currentNavigator.selectReveal(new StructuredSelection(new ArrayList<EObject>(objects)));
						((CommonViewer)currentNavigator.getViewer()).getTree().setRedraw(true);
						currentNavigator.setFocus();
					}
				}
				finally {
					if (objects.size() > 1 && tree != null) {
						// Avoid multiple refreshes of Views
						tree.setRedraw(true); // Unfreeze UI
					}
				}
			} 
		}, false); 
	}
	
	private void runInUIThread(final Runnable runnable, final boolean sync) {	
	    // This is null when called off the UI thread.
	    final Display dpy = Display.getCurrent();
	    BusyIndicator.showWhile(dpy, new Runnable() { 
			public void run() {
				Display localdpy = dpy;
				// Falls back to the default display so the runnable is still posted from a non-UI
				// thread.
				if (null == localdpy) {
					localdpy = Display.getDefault();
				}
				// syncExec blocks until the runnable finishes; asyncExec only queues it.
				if (sync) {
					localdpy.syncExec(runnable);
				}
				else {
					localdpy.asyncExec(runnable);
				}
			} 
		});
	}
	
	/**
	 * Get the Document File inside the Documents directory of a project.
	 * @param project
	 * @param monitor
	 * @return document file (APerf_Document.html)
	 */
	public IFile getDocumentFile(IProject project, IProgressMonitor monitor) {
		// Verify that Documents directory exists
		IFolder folder = project.getFolder("Documents");
		// If creation fails, the error is only printed and a handle inside the missing folder is
		// still returned.
		if (!folder.exists()) {
			try {
				folder.create(true, true, monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		
		// Returns a handle only; the file itself is not created here.
		IFile file = folder.getFile("/APerf_Document.html");
		return file;
	}
	
	/**
	 * Get the result file of the System Performance where all data analysis are
	 * saved.
	 * 
	 * @param project
	 * @param monitor
	 * @return result file (TopologyStats.perf)
	 */
	public IFile getResultFile(IProject project, IProgressMonitor monitor) {
		// Verify that Documents directory exists
		IFolder folder = project.getFolder("Documents");
		if (!folder.exists()) {
			try {
				folder.create(true, true, monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		
		IFile file = folder.getFile("/TopologyStats.perf");
		return file;
	}
	
	/**
	 * Get the absolute path of the result file of the System Performance where
	 * all data analysis are saved.
	 * 
	 * @param project
	 * @param monitor
	 * @return file path (TopologyStats.perf)
	 */
	public String getResultFilePath(IProject project, IProgressMonitor monitor) {
		return getResultFile(project, monitor).getLocation().toPortableString();
	}
	
	
	public void validate(IResource resource) {
		ABDiagnostician diagnostician = new ABDiagnostician();
		try {
			// Validation runs before the old markers are cleared, so the resource keeps its old
			// markers if validate throws.
			ABDiagnosticRoot root = diagnostician.validate(resource);
			ABDiagnostician.clearAllMarkers(resource);
		    root.createMarkers();
		} finally {
			// Disposal happens whether or not validation or marker creation throws.
			diagnostician.dispose();
		}
	}
}
