/*
 * Enables a menu action that opens APerfWizard in BATCH mode, depending on the "ASIM" license
 * token and on what is selected in the tree. selectionChanged records the project of a selected
 * topology node, provided that project is open and carries the AUTOSAR nature. run later uses that
 * recorded project. If the token is not checked out, either method greys the action out and labels
 * it as unlicensed.
 */
package com.sellaro.aperf.ui.menuactions;

import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

import com.sellaro.aperf.core.APerfManager;
import com.sellaro.aperf.ui.wizards.APerfWizard;
import com.geensys.ab.aat30.project.ui.mainBrowser.system.ProjectSystemTopologyCategory;
import com.geensys.ab.aat30.ui.mainBrowser.system.ARPackageSystemTopologyCategory;
import com.geensys.ab.licensing.SellaRoLicenseManagement;
import com.geensys.emf.extras.treeviewer.ContextItemProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * The Class APerfBatchAction.
 */
public class APerfBatchAction implements IWorkbenchWindowActionDelegate {

	/** The project. */
	IProject project;

	/** The pack. */
	private ARPackage pack;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow
	 * )
	 */
	public void init(IWorkbenchWindow window) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// A second license check at click time: if the token was lost since the last selection,
		// the action is disabled rather than run.
		if (SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout == false) {
			action.setText("Batch (no ASim licence)");
			action.setEnabled(false);
		} else {

			// Dialog to determine simulation parameters
			APerfWizard aPerfWizard = new APerfWizard(project, APerfManager.SimulationMode.BATCH);
			// The wizard receives the project kept by the last selection that passed the open and
			// nature test, which may be older than the current selection.
			aPerfWizard.openDialog();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action
	 * .IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {

		// With a license, every selection change restores the plain label, overwriting any
		// no-license text set earlier.
		if (SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout == true) {
			action.setText("Batch");
			

			try {
				if (selection instanceof TreeSelection) {
					Identifiable context = null;
					IProject projectTemp = null;

					Object obj = ((TreeSelection) selection).getFirstElement();

					// Package nodes carry a model object; its containing resource is mapped to a
					// workspace file to reach the owning project.
					if ((obj instanceof ContextItemProvider) && ((ContextItemProvider) obj).getJavaItemProvider() instanceof ARPackageSystemTopologyCategory) {
						context = (Identifiable) ((ContextItemProvider) obj).getValue();
						IFile iFile = WorkspaceSynchronizer.getFile(((EObject) context).eResource());
						projectTemp = iFile.getProject();
					} else if (obj instanceof ProjectSystemTopologyCategory) {

						ProjectSystemTopologyCategory projectSystemTopologyCategory = (ProjectSystemTopologyCategory) obj;
						pack = projectSystemTopologyCategory.getPackageFromProject();

						// A project-level node wraps the IProject directly.
						projectTemp = (IProject) ((ProjectSystemTopologyCategory) obj).getWrapped();
					}
					// The order matters: isNatureEnabled throws CoreException for a project that
					// is not open, so isOpen must short-circuit first.
					if ((projectTemp != null) && (projectTemp.isOpen())
							&& (projectTemp.isNatureEnabled("org.artop.aal.workspace.autosarnature"))) {

						project = projectTemp;
						if (action.isEnabled() == false) {
							action.setEnabled(true);
						}
						// Only this path leaves the action enabled; any other selection falls
						// through to the disabling step.
						return;
					}
				}
				if (action.isEnabled() == true) {
					action.setEnabled(false);
				}

			} catch (CoreException e) {
				// A CoreException leaves the action's enabled state unchanged.
				e.printStackTrace();
			}
		} else {
			action.setEnabled(false);
			action.setText("Batch (no ASim licence)");
		}
	}
}
