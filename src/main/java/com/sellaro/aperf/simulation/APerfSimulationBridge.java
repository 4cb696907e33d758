/*
 * Connects a SimulationServer, built from the system description, to a Viewer and to model
 * selections in the UI. The constructor creates the server and loads the toolbar images into a map
 * keyed by short names. getSimulationActions wraps server calls in actions that refresh the viewer
 * afterwards and hide themselves according to the server state. getToolTip and getDisplay turn a
 * selected channel, ECU or connector into text, matching fully qualified model names against the
 * descriptions and the server API. setViewer must be called before any viewer-using action runs or
 * dispose is called, because viewer starts out null.
 */
package com.sellaro.aperf.simulation;

import autosar3x.genericstructure.infrastructure.ARObject;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationConnector;
import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;
import autosar3x.system.fibex.fibexcore.coretopology.PhysicalChannel;

import com.sellaro.aperf.Activator;
import com.sellaro.aperf.core.APerfSystemDescription;
import com.sellaro.aperf.core.SimulationServer;
import com.sellaro.aperf.simulation.structure.AbstractSimulationBridge;
import com.sellaro.aperf.simulation.viewer.Viewer;
import com.sellaro.aperf.util.ModelAnalysis;
import com.sellaro.aperf.util.ResultDescription;
import com.geensys.ab.common30.utils.IdentifiableUtil30;
import com.geensys.swt.actions.Action;
import com.giotto.simarchiauto.SystemDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class APerfSimulationBridge extends AbstractSimulationBridge {
    
	/**
	 * Used by the Show result action to find, write and refresh the result file.
	 */
	private IProject project = null;
	/**
	 * Dereferenced by every action body except Show result, and by dispose.
	 */
	private Viewer viewer = null;
	public void setViewer(Viewer viewer) {
		this.viewer = viewer;
	}

	private SimulationServer simulationServer;
	private APerfSystemDescription systemDescription;
	/**
	 * Filled by loadImages and read by getSimulationActions using the keys "init", "pause", "run",
	 * "runTo", "step", "stop", "waveForm" and "result".
	 */
	private HashMap<String, Image> imagesMap;
	
	/**
	 * getToolTip reads this only when it is non-null; Terminate and dispose reset it to null.
	 */
	protected ResultDescription resultDescription;

	public APerfSimulationBridge(APerfSystemDescription systemDescription, IProject project) {
		super();
		this.project = project;
		this.systemDescription = systemDescription;
		
		// The server shares its system description with getDisplay, so names looked up there match
		// the server's objects.
		this.simulationServer = new SimulationServer(systemDescription);
		loadImages();
	}
	
	/**
	 * Each createImage allocates an SWT image holding OS resources, so these images must later be
	 * released through unloadImages.
	 */
	private void loadImages() {
		imagesMap = new HashMap<String, Image>();
		Image image = null;
		
		image = Activator.getImageDescriptor("icons/simulation/init.gif").createImage();
		imagesMap.put("init", image);
		
		image = Activator.getImageDescriptor("icons/simulation/pause.png").createImage();
		imagesMap.put("pause", image);
		
		image = Activator.getImageDescriptor("icons/simulation/run.gif").createImage();
		imagesMap.put("run", image);
		
		image = Activator.getImageDescriptor("icons/simulation/runto.png").createImage();
		imagesMap.put("runTo", image);
		
		image = Activator.getImageDescriptor("icons/simulation/step.png").createImage();
		imagesMap.put("step", image);
		
		image = Activator.getImageDescriptor("icons/simulation/stop.png").createImage();
		imagesMap.put("stop", image);
		
		image = Activator.getImageDescriptor("icons/simulation/waveForm.gif").createImage();
		imagesMap.put("waveForm", image);
		
		image = Activator.getImageDescriptor("icons/menu/APerfFile.gif").createImage();
		imagesMap.put("result", image);
	}
	
	/**
	 * The map is not cleared, so any lookup made after this returns disposed images.
	 */
	private void unloadImages() {
		Image image = null;
		
		for (Iterator iterator = imagesMap.values().iterator(); iterator.hasNext();) {
			image = (Image) iterator.next();
			image.dispose();
		}
	}

	
	/**
	 * Builds the toolbar and context menu actions driving the simulation.
	 */
	public List<Action> getSimulationActions() {
		// Actions appear in the list in the order they are added.
		List<Action> l = new ArrayList<Action>();
		
		Action.Stub action = new Action.Stub("Init", imagesMap.get("init")) {
			
			@Override
			public void run() {
				simulationServer.init();
				viewer.init();
				viewer.refresh(simulationServer);
				viewer.refreshInternalWaveForm(simulationServer);
			}

			public int getExecutionModel() {
				return 0;
			}
			
			@Override
			public int getVisibility() {
				// Init is shown only in server states 3, 4 or 5; in any other state it returns 3
				// instead of the inherited visibility.
				int serverState = simulationServer.getState();
				
				if (serverState == 3
						|| serverState == 4
						|| serverState == 5) {
					return super.getVisibility();
				} else {
					return 3;
				}
			}
		};
		action.setStyle(4);
		l.add(action);
		
		action = new Action.Stub("Step", imagesMap.get("step")) {
			
			@Override
			public void run() {
				simulationServer.step();
				viewer.refresh(simulationServer);
				viewer.refreshInternalWaveForm(simulationServer);
				
			}

			public int getExecutionModel() {
				return 0;
			}
			
			@Override
			public int getVisibility() {
				int serverState = simulationServer.getState();
				
				if (serverState == 0) {
					return super.getVisibility();
				} else {
					return 3;
				}
			}
		};
		action.setStyle(4);
		l.add(action);
		
		action = new Action.Stub("Run", imagesMap.get("run")) {
			
			@Override
			public void run() {
				// The timer refresh starts only while the viewer's terminate flag is set, and the
				// flag is cleared first, so pressing Run again does not start it twice; unlike
				// Step, this action does no direct refresh.
				if (viewer.isTerminate()) {
					viewer.setTerminate(false);
					viewer.refreshInTimer(simulationServer);
				}
				simulationServer.run();
			}

			public int getExecutionModel() {
				return 0;
			}
			
			@Override
			public int getVisibility() {
				int serverState = simulationServer.getState();
				
				if (serverState == 0) {
					return super.getVisibility();
				} else {
					return 3;
				}
			}
		};
		
		l.add(action);
		action.setStyle(4);

		action = new Action.Stub("Run To", imagesMap.get("runTo")) {
			
			@Override
			public void run() {
				// The same target value of 1.0 is passed on every run.
				simulationServer.runto(1.0);
				viewer.refresh(simulationServer);
				viewer.refreshInternalWaveForm(simulationServer);
			}

			public int getExecutionModel() {
				return 0;
			}
			
			@Override
			public int getVisibility() {
				int serverState = simulationServer.getState();
				
				if (serverState == 0) {
					return super.getVisibility();
				} else {
					return 3;
				}
			}
		};
		
		l.add(action);
		action.setStyle(4);
		
		action = new Action.Stub("Pause", imagesMap.get("pause")) {
			
			@Override
			public void run() {
				simulationServer.pause();
				// Setting the flag here is what lets the next Run call refreshInTimer again.
				viewer.setTerminate(true);
				viewer.refresh(simulationServer);
				viewer.refreshInternalWaveForm(simulationServer);
			}

			public int getExecutionModel() {
				return 0;
			}
			
			@Override
			public int getVisibility() {
				int serverState = simulationServer.getState();
				
				// Pause and Terminate are both offered only in states 0 and 1.
				if (serverState == 0
						|| serverState == 1) {
					return super.getVisibility();
				} else {
					return 3;
				}
			}
		};
		
		l.add(action);
		action.setStyle(4);
		
		action = new Action.Stub("Terminate", imagesMap.get("stop")) {
			
			@Override
			public void run() {
				simulationServer.term();
				viewer.setTerminate(true);
				viewer.refresh(simulationServer);
				viewer.refreshInternalWaveForm(simulationServer);
				// After termination getToolTip shows no bus speed, because it finds
				// resultDescription null.
				resultDescription = null;
			}

			public int getExecutionModel() {
				return 0;
			}
			
			@Override
			public int getVisibility() {
				int serverState = simulationServer.getState();
				
				if (serverState == 0
						|| serverState == 1) {
					return super.getVisibility();
				} else {
					return 3;
				}
			}
		};
		action.setStyle(4);
		l.add(action);
		
		// With no getVisibility override, this action keeps the inherited visibility in every
		// server state.
		action = new Action.Stub("Open Wave Form", imagesMap.get("waveForm")) {
			
			@Override
			public void run() {
				viewer.openWaveForm(simulationServer);
				
			}

			public int getExecutionModel() {
				return 0;
			}
			
		};
		action.setStyle(4);
		l.add(action);

		action = new Action.Stub("Show result", imagesMap.get("result")) {
			
			@Override
			public void run() {

				// The server writes results to this path. The project is then refreshed so the
				// workspace sees the file, and the editor is opened on the plain file system path
				// rather than on a workspace resource.
				String resultFileName = ModelAnalysis.eINSTANCE.getResultFilePath(project, new NullProgressMonitor());
				simulationServer.printResults(project, resultFileName);

				try {
					project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

					LocalFile lf = new LocalFile(new File(resultFileName));
					IDE.openEditorOnFileStore(page, lf);
				} catch (PartInitException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				}

			}

			public int getExecutionModel() {
				return 0;
			}
			
			@Override
			public int getVisibility() {
				int serverState = simulationServer.getState();
				
				// Offered only in state 5.
				if (serverState == 5) {
					return super.getVisibility();
				} else {
					return 3;
				}
			}
		};
		l.add(action);
		action.setStyle(4);
		
		// Has no image and is visible in every state except 5, the reverse of Show result.
		action = new Action.Stub("Add In Wave Form") {
			
			@Override
			public void run() {
				viewer.addObjectInWaveForm(simulationServer);
				viewer.refreshInternalWaveForm(simulationServer);
				
			}

			
			@Override
			public int getVisibility() {
				int serverState = simulationServer.getState();
				
				if (serverState == 5) {
					return 3;
				} else {
					return super.getVisibility();
				}
			}
		};
		action.setStyle(1);
		l.add(action);
		return l;
	}

	public String getToolTip(ARObject selection) {
		if (selection instanceof PhysicalChannel) {
			PhysicalChannel arSelection = (PhysicalChannel) selection;
			String busName = IdentifiableUtil30.getFullyQualifiedName(arSelection);
			// no result is available after the simulation has been terminated
			SystemDescription.SDBus busDescription = resultDescription != null ? resultDescription.getBus(busName) : null;
			if (busDescription != null) {
				double speed = busDescription.getSpeed();
				
				return "Bus speed " + speed;
			}
		} else if ( selection instanceof CommunicationConnector) {
			CommunicationConnector arSelection = (CommunicationConnector) selection;
			String busName = IdentifiableUtil30.getFullyQualifiedName(arSelection.getChannel());
			String ecuName = IdentifiableUtil30.getFullyQualifiedName(arSelection.getEcuInstance());
			// The buffer is keyed by ECU and bus names. The message gives the total size, then one
			// line per SDFrame, so other element types are counted but not listed: two frames with
			// ids 5 and 7 plus one other object give "Buffer size 3\nFrame 5\nFrame 7".
			List<Comparable<Object>> buffer = simulationServer.getApi().getBusInterfaceBuffer(ecuName, busName);
			
			if (buffer != null) {
				String message = "Buffer size " + buffer.size();
				for (Iterator iterator = buffer.iterator(); iterator.hasNext();) {
					Object object = iterator.next();
					if (object instanceof SystemDescription.SDFrame) {
						SystemDescription.SDFrame frame = (SystemDescription.SDFrame) object;
						message += "\n" + "Frame " + frame.getId();
					}
				}
				return message;
			}
		}
		// Returned for other selection types or when no data is found.
		return "";
	}
	
	public String getDisplay(ARObject selection) {
		if (systemDescription == null)
			return "";

		if (selection instanceof PhysicalChannel) {
			PhysicalChannel arSelection = (PhysicalChannel) selection;
			String busName = IdentifiableUtil30.getFullyQualifiedName(arSelection);
			SystemDescription.SDBus busDescription = systemDescription.getBus(busName);
			if (busDescription != null) {
				// The server is queried by the description's bus name, not by the fully qualified
				// model name.
				return simulationServer.get(busDescription.getName());
			}
		} else if (selection instanceof EcuInstance) {
			EcuInstance arSelection = (EcuInstance) selection;
			String ecuName = IdentifiableUtil30.getFullyQualifiedName(arSelection);
			SystemDescription.Ecu ecuDescription = systemDescription.getEcu(ecuName);
			if (ecuDescription != null) {

				// Only the first frame, in getFrames order, whose source ECU equals this ECU is
				// shown; if none matches, the method falls through to "".
				List<SystemDescription.SDFrame> frames = systemDescription.getFrames();
				for (Iterator<SystemDescription.SDFrame> iterator = frames.iterator(); iterator.hasNext();) {
					SystemDescription.SDFrame frame = iterator.next();
					if (ecuDescription.equals(frame.getSourceEcu())) {
						return simulationServer.get(frame.getName());
					}
				}

			}
		} else if (selection instanceof CommunicationConnector) {
			CommunicationConnector arSelection = (CommunicationConnector) selection;
			String busName = IdentifiableUtil30.getFullyQualifiedName(arSelection.getChannel());
			String ecuName = IdentifiableUtil30.getFullyQualifiedName(arSelection.getEcuInstance());
			List<Comparable<Object>> buffer = simulationServer.getApi().getBusInterfaceBuffer(ecuName, busName);

			if (buffer != null) {
				// For a connector, only the buffer size is displayed.
				return "" + buffer.size();
			}
		}
		return "";
	}

	/**
	 * Returns the current simulation time, "0" without a simulation server.
	 */
	public String getTime() {
		if (simulationServer != null)
			return "" + simulationServer.getTime();
		else return "0";
	}

	/**
	 * Stops the simulation and releases the viewer and the images.
	 */
	public void dispose() {
		// The terminate flag is set before the server terminates. Because the viewer is nulled
		// here, no viewer-using action can run after dispose.
		viewer.setTerminate(true);
		simulationServer.term();
		resultDescription = null;
		viewer.dispose();
		viewer = null;
		unloadImages();
	}

	public boolean busIsBusy(String name) {
		// Delegates directly to the server API.
		return simulationServer.getApi().serverIsBusy(name);
	}
}
