/*
 * Offers the APerf batch action, in BATCH mode, as a menu script on the topology node of the
 * project browser, with the same structure as APerf2Batch. The label depends on whether the ASIM
 * license token is checked out, and the action is enabled only when the selection text is
 * Topology. run stops without the token, finds the project behind the first selected tree element,
 * and queues an APerfWizard for it on the display thread.
 */
package com.sellaro.aperf.ui.scripts.autosarProject.autosar3x;

import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

import com.sellaro.aperf.Activator;
import com.sellaro.aperf.core.APerfManager;
import com.sellaro.aperf.ui.wizards.APerfWizard;
import com.geensys.ab.aat30.project.ui.mainBrowser.system.ProjectSystemTopologyCategory;
import com.geensys.ab.aat30.ui.mainBrowser.system.ARPackageSystemTopologyCategory;
import com.geensys.ab.licensing.SellaRoLicenseManagement;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;
import com.geensys.emf.extras.treeviewer.ContextItemProvider;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.swt.widgets.Display;

public class APerfBatch implements IActionScript {

   

    public APerfBatch() {
    }

    public void initialize(ActionScriptContext sc) {

        sc.setImageDescriptor(Activator.getImageDescriptor("icons/menu/APerf2.gif"));

        if (!SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
            sc.setLabel("APerf/Batch (no ASim license)");
        }
        else
        {
            sc.setLabel("APerf/Batch");
        }
    }

    /**
     * The label is reset on each check so that it follows the current license state. Enablement
     * needs the text Topology together with either no selection or an ARPackage selection.
     */
    public boolean isActivable(ActionScriptContext sc) {
        if (!SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
            sc.setLabel("APerf/Batch (no ASim license)");
        }
        else
        {
            sc.setLabel("APerf/Batch");
        }
       
        return (sc.getSelection() == null && "Topology".equals(sc
                .getSelectionText()))
                | (sc.selectionMatches(ARPackage.class) && "Topology"
                        .equals(sc.getSelectionText()));
    }

    public boolean run(ActionScriptContext sc) {

        // Without the token nothing is started and false is returned.
        if (!SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
            sc.setLabel("APerf/Batch (no ASim license)");
            return false;
        }
           
        // The array holder keeps the captured variable final for the Runnable below; it stays null
        // when the selection is neither a package under the topology category nor the project
        // topology category.
        final IProject[] project = new IProject[1];
        Object firstElement = sc.getRawSelection().getFirstElement();

        if (firstElement instanceof ContextItemProvider
                && ((ContextItemProvider) firstElement).getJavaItemProvider() instanceof ARPackageSystemTopologyCategory) {
            Identifiable ident =  (Identifiable) ((ContextItemProvider) firstElement).getValue();
            // The project is the one owning the workspace file of the package's EMF resource.
            project[0] = WorkspaceSynchronizer.getFile(((EObject)ident).eResource()).getProject(); 
        } else if (firstElement instanceof ProjectSystemTopologyCategory) {
            project[0] = (IProject) ((ProjectSystemTopologyCategory) firstElement).getWrapped();
        }

        // The wizard is opened later on the display thread; run does not wait for it.
        Display.getDefault().asyncExec(new Runnable() {
            public void run()
            {
                APerfWizard aPerfWizard =
                    new APerfWizard(project[0], APerfManager.SimulationMode.BATCH);
                aPerfWizard.openDialog();
            }
        });

        return true;
    }

    public void release(ActionScriptContext sc) {
    }

   
}
