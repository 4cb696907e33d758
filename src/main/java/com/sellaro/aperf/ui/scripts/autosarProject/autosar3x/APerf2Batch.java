/*
 * Offers the APerf batch action, in BATCH2 mode, as a menu script on the topology node of the
 * project browser. initialize and isActivable show a label that depends on whether the ASIM
 * license token is checked out. run stops without that token, resolves the project from the first
 * selected tree element, and queues an APerfWizard for it on the display thread.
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

public class APerf2Batch implements IActionScript {

   

    public APerf2Batch() {
    }

    public void initialize(ActionScriptContext sc) {

        sc.setImageDescriptor(Activator.getImageDescriptor("icons/menu/APerf2.gif"));

        if (!SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
            sc.setLabel("APerf/Batch New - Preview version (no ASim license)");
        }
        else
        {
            sc.setLabel("APerf/Batch New - Preview version");
        }
    }

    /**
     * The label is recomputed on every enablement check, so a license change after initialize
     * still reaches the menu. The action is enabled for an empty selection or an ARPackage
     * selection, both only when the selection text is Topology; the single | evaluates both sides.
     */
    public boolean isActivable(ActionScriptContext sc) {
        if (!SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
            sc.setLabel("APerf/Batch New - Preview version (no ASim license)");
        }
        else
        {
            sc.setLabel("APerf/Batch New  - Preview version");
        }
       
        return (sc.getSelection() == null && "Topology".equals(sc
                .getSelectionText()))
                | (sc.selectionMatches(ARPackage.class) && "Topology"
                        .equals(sc.getSelectionText()));
    }

    public boolean run(ActionScriptContext sc) {

        // Returning false here means no project lookup and no wizard happen without the token.
        if (!SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
            sc.setLabel("APerf/Batch New  - Preview version (no ASim license)");
            return false;
        }
           
        // A one-slot array lets the branches assign the project while the anonymous Runnable
        // captures a final variable; if neither branch matches, the slot stays null and the wizard
        // gets null.
        final IProject[] project = new IProject[1];
        Object firstElement = sc.getRawSelection().getFirstElement();

        if (firstElement instanceof ContextItemProvider
                && ((ContextItemProvider) firstElement).getJavaItemProvider() instanceof ARPackageSystemTopologyCategory) {
            // A package's project is found through the workspace file backing its EMF resource.
            Identifiable ident =  (Identifiable) ((ContextItemProvider) firstElement).getValue();
            project[0] = WorkspaceSynchronizer.getFile(((EObject)ident).eResource()).getProject(); 
        } else if (firstElement instanceof ProjectSystemTopologyCategory) {
            project[0] = (IProject) ((ProjectSystemTopologyCategory) firstElement).getWrapped();
        }

        // asyncExec only queues the wizard, so run returns true before the batch job is even
        // scheduled.
        Display.getDefault().asyncExec(new Runnable() {
            public void run()
            {
                APerfWizard aPerfWizard =
                    new APerfWizard(project[0], APerfManager.SimulationMode.BATCH2);
                aPerfWizard.openDialog();
            }
        });

        return true;
    }

    public void release(ActionScriptContext sc) {
    }

   
}
