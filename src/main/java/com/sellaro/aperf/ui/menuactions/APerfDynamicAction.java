/*
 * Drives a menu action that opens APerfWizard in DYNAMIC mode, gated by the "ASIM" license token
 * and by the tree selection. selectionChanged finds the project behind a selected topology node.
 * It keeps that project and enables the action only when the project is open and has the AUTOSAR
 * nature. run hands the kept project to the wizard. Lacking the token, both methods disable the
 * action with a no-license label.
 */
package com.sellaro.aperf.ui.menuactions;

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
 * The Class APerfDynamicAction.
 */
public class APerfDynamicAction implements IWorkbenchWindowActionDelegate {

	/** The project. */
	IProject project;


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
		// The license is re-checked at click time, so a token lost since the last selection
		// disables the action instead of opening the wizard.
		if (SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout == false) {
			action.setText("Dynamic - Preview version (no ASim licence)");
			action.setEnabled(false);
		} else {
			// project is the value kept from the last accepted selection; rejected selections do
			// not reset it.
			APerfWizard aPerfWizard = new APerfWizard(project, APerfManager.SimulationMode.DYNAMIC);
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

		// When licensed, each selection change resets the label, replacing any no-license text.
		if (SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout == true) {
			action.setText("Dynamic - Preview version ");
			

			try {
				if (selection instanceof TreeSelection) {
					Identifiable context = null;
					IProject projectTemp = null;

					Object obj = ((TreeSelection) selection).getFirstElement();

					// For a package node, the owning project is found through the workspace file
					// of the resource that contains the selected object.
					if ((obj instanceof ContextItemProvider) && ((ContextItemProvider) obj).getJavaItemProvider() instanceof ARPackageSystemTopologyCategory) {
						context = (Identifiable) ((ContextItemProvider) obj).getValue();
						IFile iFile = WorkspaceSynchronizer.getFile(((EObject) context).eResource());
						projectTemp = iFile.getProject();
					} else if (obj instanceof ProjectSystemTopologyCategory) {
						// A project-level node wraps the project itself.
						projectTemp = (IProject) ((ProjectSystemTopologyCategory) obj).getWrapped();
					}
					// isOpen comes first because isNatureEnabled throws CoreException on a closed
					// project.
					if ((projectTemp != null) && (projectTemp.isOpen())
							&& (projectTemp.isNatureEnabled("org.artop.aal.workspace.autosarnature"))) {

						project = projectTemp;
						if (action.isEnabled() == false) {
							action.setEnabled(true);
						}
						// Returning here avoids the disabling step, which handles every other
						// selection.
						return;
					}
				}
				if (action.isEnabled() == true) {
					action.setEnabled(false);
				}

			} catch (CoreException e) {
				// On CoreException the enabled state is left as it was.
				e.printStackTrace();
			}
		} else {
			action.setEnabled(false);
			action.setText("Dynamic - Preview version (no ASim licence)");
		}
	}
}
