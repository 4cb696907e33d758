/*
 * Runs the APerf dynamic simulation as a menu script on the topology node of the project browser.
 * Like the batch scripts, it labels itself by the ASIM license state and enables itself only for
 * the Topology selection text. Unlike them, run works synchronously on the calling thread: it
 * collects the project's ECU instances and communication clusters, wraps them in a system
 * description and a simulation bridge, and opens a viewer editor bound to that bridge.
 */
package com.sellaro.aperf.ui.scripts.autosarProject.autosar3x;

import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationCluster;
import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;

import com.sellaro.aperf.Activator;
import com.sellaro.aperf.core.APerfSystemDescription;
import com.sellaro.aperf.simulation.APerfSimulationBridge;
import com.sellaro.aperf.simulation.viewer.Viewer;
import com.sellaro.aperf.util.ModelAnalysis;
import com.geensys.ab.aat30.project.ui.mainBrowser.system.ProjectSystemTopologyCategory;
import com.geensys.ab.aat30.ui.mainBrowser.system.ARPackageSystemTopologyCategory;
import com.geensys.ab.licensing.SellaRoLicenseManagement;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;
import com.geensys.emf.extras.treeviewer.ContextItemProvider;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

public class APerfDynamic implements IActionScript {

    public APerfDynamic() {
    }

    public void initialize(ActionScriptContext sc) {

        sc.setImageDescriptor(Activator.getImageDescriptor("icons/menu/APerf2.gif"));

        if (!SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
            sc.setLabel("APerf/Dynamic - Preview version (no ASim license)");
        }
        else
        {
            sc.setLabel("APerf/Dynamic - Preview version ");
        }
    }

    /**
     * The label is refreshed on each enablement check. The action is enabled for an empty
     * selection or an ARPackage selection, each only when the selection text is Topology.
     */
    public boolean isActivable(ActionScriptContext sc) {
        if (!SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
            sc.setLabel("APerf/Dynamic - Preview version (no ASim license)");
        }
        else
        {
            sc.setLabel("APerf/Dynamic - Preview version ");
        }
        return (sc.getSelection() == null && "Topology".equals(sc
                .getSelectionText()))
                | (sc.selectionMatches(ARPackage.class) && "Topology"
                        .equals(sc.getSelectionText()));
    }

    public boolean run(ActionScriptContext sc) {

        // With no ASIM token the label is updated and false returned, so no model analysis runs.
        if (!SellaRoLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
            sc.setLabel("APerf/Dynamic - Preview version (no ASim license)");
            return false;
        }
        // The project stays null if the first element is neither a package under the topology
        // category nor the project topology category, and that null is passed to the analysis
        // calls below.
        IProject project = null;
        Object firstElement = sc.getRawSelection().getFirstElement();

        if (firstElement instanceof ContextItemProvider
                && ((ContextItemProvider) firstElement).getJavaItemProvider() instanceof ARPackageSystemTopologyCategory) {

            Identifiable ident =  (Identifiable) ((ContextItemProvider) firstElement).getValue();
            // The project is taken from the workspace file that backs the package's EMF resource.
            project = WorkspaceSynchronizer.getFile(((EObject)ident).eResource()).getProject(); 
        } else if (firstElement instanceof ProjectSystemTopologyCategory) {
            // The Project
            project = (IProject) ((ProjectSystemTopologyCategory) firstElement).getWrapped();
        }

        // ECU instances and clusters are gathered for the whole project, not just the selected
        // package.
        List<EcuInstance> ecus = ModelAnalysis.eINSTANCE.findEcuInstances(project);
        
        List<CommunicationCluster> comClusters =
                ModelAnalysis.eINSTANCE.findCommunicationClusters(project);
        
        // The description is built from the project's clusters and ECUs plus the fixed value
        // 100.0, and the bridge keeps the project as well.
        APerfSimulationBridge bridge =
                new APerfSimulationBridge(new APerfSystemDescription(project, comClusters, ecus,
                        100.0), project);
        
        // The viewer needs the bridge when it is created, so the bridge is built first and only
        // linked back to the viewer after the editor opens.
        Viewer viewer = new Viewer(project, bridge);
        
        viewer.openEditor();
        
        // This back-reference from bridge to viewer completes the two-way link between them.
        bridge.setViewer(viewer);
            
        
        return true;
    }

    public void release(ActionScriptContext sc) {
    }

  
}
