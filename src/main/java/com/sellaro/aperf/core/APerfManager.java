package com.sellaro.aperf.core;

import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationCluster;
import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;

import com.sellaro.ESK.abstraction.layer.ESKAutosarAbstractionLayer;
import com.sellaro.aperf.simulation.APerfSimulationBridge;
import com.sellaro.aperf.simulation.viewer.Viewer;
import com.sellaro.aperf.util.ModelAnalysis;
import com.sellaro.aperf.util.SystemUtil;

import embedded.system.kernel.m2.SystemDescriptionESK;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the analysis as a workspace job. The outcome stays in status and can be read with
 * getStatus.
 */
public class APerfManager extends WorkspaceJob {
	public enum SimulationMode { 
		BATCH,
		DYNAMIC,
		BATCH2,
		DYNAMIC2,
	};

	/**
	 * Stays OK_STATUS until runInWorkspace finishes, so getStatus reports OK before any run.
	 */
	IStatus status = Status.OK_STATUS;
	/**
	 * Read when generate runs. BATCH2 multiplies it by 1000, so 100 becomes 100000.
	 */
	public double simulationDuration = 100;
	
	private IProject project;
	/** 
	 * Description of buses in the system.
	 */
	private List<CommunicationCluster> communicationClusterList;
	/**
	 * Description of ecu instances in the autosar model.
	 */
	private List<EcuInstance> ecuInstanceList;
	/**
	 * Simulation mode
	 */
	private SimulationMode simulationMode;
	/**
	 * The root package in the model
	 */
	private ARPackage arPackage;
	
	public APerfManager(IProject project, List<CommunicationCluster> communicationClusterList, ARPackage arPackage,List<EcuInstance> ecus,SimulationMode mode) {
		super("APerf Manager");
		this.project = project;
		this.arPackage = arPackage;
		this.communicationClusterList = communicationClusterList;
		this.ecuInstanceList = ecus;
		this.simulationMode=mode;
	}
	
	/**
	 * @param monitor the progress monitor
	 * @return the result status of the operation
	 */
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		// Stored in the field because the local variable hides it.
		IStatus status = generate(monitor);
		this.status = status;
		return status;
	}
	/**
	 * @param monitor the progress monitor
	 * @return the result status of the operation
	 */
	public IStatus generate(IProgressMonitor monitor) {
		SystemUtil.out.println("\n***** APerf " + SystemUtil.printCurrentDateTime() + " - Topology analysis for project " + project.getName() +" *****\n");
		// BATCH and BATCH2 simulate here; DYNAMIC opens the simulation editor; DYNAMIC2 goes straight to OK_STATUS.
		if(simulationMode==SimulationMode.BATCH){
	    	//---------------------------
	    	// Model preparation
	    	//---------------------------
		    APerfSystemDescription systemDescription = new APerfSystemDescription(project, communicationClusterList, ecuInstanceList, simulationDuration);
		    
		    //---------------------------
		    // Model validation
		    //---------------------------
			// Check for presence of data in model elements
			if((systemDescription.getBuses() == null)  || (systemDescription.getFrames() == null)) {
				// Missing buses or frames stop the run before any simulation starts.
				SystemUtil.printlnError("System analysis failed due to incorrect configuration");
				return Status.CANCEL_STATUS;
			}
			
			//---------------------------
	    	// Simulation time!
	    	//---------------------------
			SimulationServer simulationServer = new SimulationServer(systemDescription);
			// The order init, runto, term must be kept before results are printed.
			simulationServer.init();
			simulationServer.runto(simulationDuration);
			simulationServer.term();
			simulationServer.printResults(project, ModelAnalysis.eINSTANCE.getResultFilePath(project, monitor));
			
	    	//---------------------------
			// Validate the document file
	    	//---------------------------
			IFile iFile = ModelAnalysis.eINSTANCE.getDocumentFile(project, new NullProgressMonitor());
			ModelAnalysis.eINSTANCE.validate(iFile);

		}else if(simulationMode == SimulationMode.DYNAMIC) {
			// As the APerfDynamic script; the editor and the bridge's images need the UI thread.
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
				APerfSimulationBridge bridge = new APerfSimulationBridge(new APerfSystemDescription(project, communicationClusterList, ecuInstanceList, simulationDuration), project);
				Viewer viewer = new Viewer(project, bridge);
				viewer.openEditor();
				bridge.setViewer(viewer);
			});
		}else if(simulationMode == SimulationMode.BATCH2) {
			
			ESKAutosarAbstractionLayer eskAa = new ESKAutosarAbstractionLayer();
			try {
				// File.createTempFile needs a prefix of at least three characters, so the short
				// name follows a fixed one.
				File tempFile = File.createTempFile("APerf_" + arPackage.getShortName(), ".csv");
				// The file is removed only when the JVM exits, not at the end of this run.
				tempFile.deleteOnExit();
				eskAa.setTempFile(tempFile); 
				boolean fromAutosarModel = eskAa.fromAutosarModel(arPackage);
				// A failed conversion cancels the run before anything is exported.
				if(!fromAutosarModel) {
					return Status.CANCEL_STATUS;
				}
				eskAa.export();
				SystemDescriptionESK systemDescriptionESK = new SystemDescriptionESK();
				systemDescriptionESK.openCSV(tempFile);
		    	//---------------------------
		    	// Simulation time(ESK)!
		    	//---------------------------
				// duration scaled by 1000 for the ESK simulation
				SimulationServer simulationServer = new SimulationServer(systemDescriptionESK);
				simulationServer.init();
				simulationServer.runto(simulationDuration*1000);
				simulationServer.term();
				// The suffix "2" keeps these results apart from the BATCH results: "r.txt" becomes
				// "r.txt2".
				simulationServer.printResults(project, ModelAnalysis.eINSTANCE.getResultFilePath(project, monitor)+"2");

		    	//---------------------------
				// Validate the document file
		    	//---------------------------
				IFile iFile = ModelAnalysis.eINSTANCE.getDocumentFile(project, new NullProgressMonitor());
				ModelAnalysis.eINSTANCE.validate(iFile);

			} catch (Exception e1) {
				e1.printStackTrace();
				return Status.CANCEL_STATUS;
			}

		}
		return Status.OK_STATUS;
	}

	public IStatus getStatus() {
		return status;
	}
}
