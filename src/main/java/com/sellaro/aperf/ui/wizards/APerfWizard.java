/*
 * Drives one APerf run for a project in the mode chosen by the calling menu script. openDialog
 * gathers the project's ECU instances and communication clusters and builds an APerfManager from
 * them. Batch modes schedule it as a workspace job, wait for it, and on success open the result
 * file in an editor on the UI thread; dynamic mode calls generate directly. Node describes a named
 * tree with optional parent and model element.
 */
package com.sellaro.aperf.ui.wizards;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationCluster;
import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;

import com.sellaro.aperf.core.APerfManager;
import com.sellaro.aperf.core.APerfManager.SimulationMode;
import com.sellaro.aperf.util.ModelAnalysis;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class APerfWizard {

    IProject project;

    private SimulationMode simulationMode;

    /**
     * A tree node: a root is built from a name alone with no parent or element, while a child
     * takes its name from the element's short name.
     */
    class Node
    {
        private Node parent;

        private Identifiable identifiable;

        private String nodeName;

        /**
         * getChildren returns this list itself, so adding to the returned list adds children to
         * the node.
         */
        private List<Node> children;

        public Node(String nodeName) {
            this.parent = null;
            this.identifiable = null;
            this.nodeName = nodeName;
            this.children = new ArrayList<Node>();
        }

        public Node(Node parent, Identifiable identifiable) {
            this.parent = parent;
            this.identifiable = identifiable;
            this.nodeName = identifiable.getShortName();
            this.children = new ArrayList<Node>();

        }

        public List<Node> getChildren() {
            return children;
        }

        public Node getParent() {
            return parent;
        }

        public String getNodeName() {
            return nodeName;
        }

        public Identifiable getIdentifiable() {
            return identifiable;
        }
    }

    public APerfWizard(IProject project, SimulationMode simulationMode) {

        this.project = project;
        this.simulationMode = simulationMode;
    }

    public void openDialog() {
        List<EcuInstance> ecus =
                ModelAnalysis.eINSTANCE.findEcuInstances(project);
        List<CommunicationCluster> comClusters =
                ModelAnalysis.eINSTANCE.findCommunicationClusters(project);

        // The package of the first cluster is passed to the manager, null when the model has no
        // cluster.
        APerfManager job =
                new APerfManager(project, comClusters, comClusters.isEmpty() ? null : comClusters.get(0)
                        .getARPackage(), ecus, simulationMode);

        // Both batch modes share the same scheduling; they differ only in which result file is
        // opened.
        if ((simulationMode == SimulationMode.BATCH)
                || (simulationMode == SimulationMode.BATCH2))
        {

            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            IResourceRuleFactory ruleFactory =
                    root.getWorkspace().getRuleFactory();

            // The job holds refresh, modify and create rules on the workspace root at once, so no
            // other job needing those rules on the root runs alongside it.
            job.setRule(new MultiRule(new ISchedulingRule[] {
                    ruleFactory.refreshRule(root), ruleFactory.modifyRule(root),
                    ruleFactory.createRule(root) }));
            // setUser(true) marks the job as started by the user for the progress display.
            job.setUser(true);
            job.schedule();

            try
            {
                // join blocks the calling thread until the job ends, so the result file is read
                // only after the run has finished.
                job.join();

                // Any status other than OK, such as an error or a cancel, skips opening a result
                // file.
                if (job.getStatus().isOK())
                {
                    if (simulationMode == SimulationMode.BATCH2)
                    {
                        // BATCH2 reads the result path with 2 appended: a path P becomes P2.
                        openFile(new File(ModelAnalysis.eINSTANCE
                                .getResultFilePath(project,
                                        new NullProgressMonitor())
                                + "2"));
                    }
                    else
                    {
                        openFile(new File(ModelAnalysis.eINSTANCE
                                .getResultFilePath(project,
                                        new NullProgressMonitor())));
                    }
                }
            }
            catch (InterruptedException e)
            {
                // On interruption the trace is printed and no file is opened.
                e.printStackTrace();
            }
        }
        else if (simulationMode == SimulationMode.DYNAMIC)
        {
            // Dynamic mode runs generate on the calling thread without scheduling a job; any other
            // mode does nothing after building the manager.
            job.generate(new NullProgressMonitor());
        }
    }

    private void openFile(final File file) {
        Display display = PlatformUI.getWorkbench().getDisplay();
        // syncExec runs the block on the display thread and waits for it, as opening an editor
        // needs that thread.
        display.syncExec(new Runnable() {

            LocalFile fileStore = null;

            public void run() {
                fileStore = new LocalFile(file);
                IWorkbenchPage page =
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                                .getActivePage();
                try
                {
                    // The file is opened as a file store wrapping the local path, so it need not
                    // be a workspace resource; if the editor fails to open, the trace is printed
                    // and the caller carries on.
                    IDE.openEditorOnFileStore(page, fileStore);
                }
                catch (PartInitException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
