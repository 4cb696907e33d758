/*
 * Links a project's AUTOSAR model to a topology diagram editor and a wave-form view while a
 * simulation runs. openEditor builds the editor input from the first top-level package of the
 * first AUTOSAR resource it finds, opens the editor, and attaches the simulation bridge and drag
 * support. refreshInTimer runs on the display thread. It redraws the editor with the simulation
 * time, refreshes the wave form, and reschedules itself every 20 ms while terminate is false.
 * addObjectInWaveForm records the selected connector or channel on the simulation server and adds
 * a chronogram for it. openWaveForm must run first, or the wave-form refreshes do nothing.
 */
package com.sellaro.aperf.simulation.viewer;

import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.genericstructure.infrastructure.autosar.AUTOSAR;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationConnector;
import autosar3x.system.fibex.fibexcore.coretopology.PhysicalChannel;

import com.sellaro.aperf.core.SimulationServer;
import com.sellaro.aperf.simulation.WaveFormView;
import com.sellaro.aperf.simulation.structure.AbstractSimulationBridge;
import com.geensys.ab.common30.utils.IdentifiableUtil30;
import com.geensys.autosar.diagram.commons.ABDiagramEditorInput;
import com.geensys.autosar.diagram.topology30.editors.TopologyEditor30;
import com.geensys.autosar.diagram.topology30.element.PhysicalChannelElement;
import com.geensys.autosar.diagram.topology30.simulation.ISimulationBridge;
import com.geensys.swt.diagrams.Element;
import com.giotto.GBlock;
import com.giotto.GObject;
import com.giotto.ui.models.GiottoSignalProvider;
import com.giotto.ui.models.WaveForm;
import com.giotto.views.Signal;

import elorn.synoptic.models.Channel;
import elorn.synoptic.models.Chronogram;
import elorn.synoptic.models.VisualItem;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.EditorSite;

/**
 * class view and wave view
 */
public class Viewer{
	/**
	 * Project whose AUTOSAR resources supply the diagram model.
	 */
	private IProject proj;
	
	/**
	 * Stored on the editor's diagram controller by contributeToEditor, keyed by the
	 * ISimulationBridge class.
	 */
	private AbstractSimulationBridge bridge;
	
	/**
	 * Stays null until openEditor succeeds. refresh, refreshInTimer and addObjectInWaveForm use it
	 * without a null check, so the editor must be open before they are called.
	 */
	private TopologyEditor30 editor = null;
	
	public Viewer(IProject proj, AbstractSimulationBridge bridge) {
		super();
		this.proj = proj;
		this.bridge = bridge;
	}

	public void openEditor() {
		ABDiagramEditorInput<ARPackage> editorInput = createDiagramEditorInput(this.proj);
		if (editorInput != null) {
			// The undo context comes from the part that is active before the editor opens, so the
			// new editor's undo and redo use that same context.
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IWorkbenchPart part = activePage.getActivePart();
			// Specify the context that must be used to undo redo actions
			IUndoContext adapter = (IUndoContext) part.getAdapter(IUndoContext.class);
			editorInput.undoContext = adapter;

			// Open editor
			try {
				// If opening fails, the stack trace is printed and the method returns before the
				// bridge or drag support is attached.
				editor = (TopologyEditor30) activePage.openEditor(editorInput, TopologyEditor30.EDITOR_ID);
			} catch (PartInitException e) {
				e.printStackTrace();
				return;
			}
			
			// attach the simulation bridge and the drag support
			
			contributeToEditor();
			
			//update the view
			this.editor.getAutosarDiagramController().getToolManager().refreshSelectionDependentToolBars();
			// After the contribution, the toolbars, canvas and zoom and scroll indicators are
			// refreshed so the new editor shows its current state.
			this.editor.getDiagramController().invalidate(null);
			this.editor.getDiagramController().updateZoomScrollIndicators();

		}
	}
	
	
	// Create the input for APERF model
		private ABDiagramEditorInput<ARPackage> createDiagramEditorInput(IProject proj) {
			// Returns null when no AUTOSAR root is found or the root has no top-level packages,
			// and openEditor then does nothing. Only the first top-level package is used, and the
			// project name appears in both the input name and the title.
			ARPackage arp = null;
			EObject modelContext = retrieveContext(proj);
			if (modelContext != null) {
				EList<ARPackage> topLevelPackages =  ((AUTOSAR)modelContext).getTopLevelPackages();
				if (!topLevelPackages.isEmpty()) {
					arp = topLevelPackages.get(0);
				} 
			}
			if (arp != null){
				return new ABDiagramEditorInput<ARPackage>(arp, proj.getName(),
						"Simulation Topology Diagram on " + proj.getName());
			} else {
				return null; 
			}
		}
		
		private void contributeToEditor() {
			// Registers the bridge on the controller under the ISimulationBridge class key.
			this.editor.getDiagramController().setData(ISimulationBridge.class,bridge);

			// The drag source is added only when the editor is not a SimulationTopology30Edior,
			// which adds its own in createDiagramController. This way the control gets one drag
			// source, not two.
			if(!(this.editor instanceof SimulationTopology30Edior)) {
				int operations = DND.DROP_COPY | DND.DROP_MOVE;
			    DragSource source = new DragSource(this.editor.getDiagramController().getControl(), operations);
		     	Transfer[] types = new Transfer[] {TextTransfer.getInstance()};
			    source.setTransfer(types); 
			    source.addDragListener(new DragSourceAdapter() { 
			        public void dragSetData(DragSourceEvent event) { 
			        	event.data = null;
			        	// Unlike the SimulationTopology30Edior listener, doit is set true only
			        	// when the first selected element is a PhysicalChannelElement. With an
			        	// empty selection the method returns with null data and doit as the event
			        	// supplied it.
			        	if(editor.getDiagramController().getSelectedElements().isEmpty()) {
			        		return;
			        	}
			        	if(editor.getDiagramController().getSelectedElements().get(0) instanceof PhysicalChannelElement) {
			        		event.doit=true;
			        		PhysicalChannelElement psp = (PhysicalChannelElement) editor.getDiagramController().getSelectedElements().get(0);
			        		Object model = psp.getModel();
			        		if(model instanceof PhysicalChannel) {
			        			PhysicalChannel phy = (PhysicalChannel) model;
			        			String busName = IdentifiableUtil30.getFullyQualifiedName(phy);
			        			RGB bgcolor = psp.getBgcolor();
			        			if(bgcolor!=null) {
			        				// Uses the same "name,red,green,blue" payload format as
			        				// SimulationTopology30Edior.
			        				event.data = busName+","+bgcolor.red+","+bgcolor.green+","+bgcolor.blue;  	
			        			}	
			        		}
			        	}
			        	
			        }
			    });
			}
		}
		
		private EObject retrieveContext(IProject project) {
			// Walks the resources that match the project's AUTOSAR release in list order and
			// returns the first one whose first content object is an AUTOSAR root. Resources with
			// no contents are skipped, and null comes back when none match.
			AutosarReleaseDescriptor releaseDescriptor = AutosarPreferenceUtil.getAutosarRelease(project);
			List<Resource> resources = EcorePlatformUtil.getFilteredResources(project, releaseDescriptor);
			if (resources.size() > 0) {
				Iterator<Resource> resourceIte = resources.iterator();
				while (resourceIte.hasNext()) {
					Resource res = resourceIte.next();
					if (res.getContents().size() > 0) {
						if (res.getContents().get(0) instanceof AUTOSAR) {
							return res.getContents().get(0);
						}
					}
				}
			}
			return null;
		}
		
		public void refresh(SimulationServer simulationServer) {
			
			// Does nothing once the control is disposed, for example when the editor was closed
			// while the timer was still running.
			if(!editor.getDiagramController().getControl().isDisposed()) { 
				this.editor.getDiagramController().invalidate(null);
				this.editor.getDiagramController().updateZoomScrollIndicators();
				this.editor.getDiagramController().getToolManager().refreshSelectionDependentToolBars();
				IStatusLineManager statusLineManager = ((EditorSite)editor.getSite()).getActionBars().getStatusLineManager();
				// The time is cut to whole milliseconds. For example, 1.23456 s becomes 1234.56,
				// then 1234, and is shown as "time : 1.234". Negative times are cut toward zero.
				double time =simulationServer.getTime()*1000;
				int s = (int) time;
				statusLineManager.setMessage("time : "+(double)(s)/1000);
			}
		}
		
		/**
		 * Starts true, so refreshInTimer performs a single refresh and stops until
		 * setTerminate(false) is called.
		 */
		protected boolean terminate = true;
		
		public boolean isTerminate() {
			return terminate;
		}

		public void setTerminate(boolean terminate) {
			this.terminate = terminate;
			// When resuming (terminate false) with a wave form present, the slider on every
			// chronogram's x-scale is set to null.
			if(waveForm==null) return;
			if(!terminate) {
				List<VisualItem> visualItems = this.waveForm.getVisulaItems();
				for (VisualItem visualItem : visualItems) {
					if(visualItem instanceof Chronogram) {
						Chronogram chronogram = (Chronogram) visualItem;
						chronogram.getScaleX().setSlider(null);
					}
				}
			}
		}

		public void init() {
			// Does nothing unless both the wave-form view and the wave form exist.
			if(view==null) return;
			if(waveForm==null) return;
			waveForm.init();
		}

		private long oldEditorTime;
		
		/**
		 *  this method refresh the time of topology.&  Wave Form
		 *
		 */
		public void refreshInTimer(SimulationServer simulationServer) {
			oldEditorTime = Calendar.getInstance().getTimeInMillis();
			int timerExec = 20;
			// Each run does its refresh and then schedules a fresh 20 ms timer, so the real period
			// is 20 ms plus the refresh time. The chain stops when terminate is true or the
			// control is disposed.
			editor.getDiagramController().getControl().getDisplay().timerExec(timerExec, new Runnable() {
				
				@Override
				public void run() {
					// Checked first because the timer can fire after the editor has been disposed.
					if(!editor.getDiagramController().getControl().isDisposed()) { 
						//refresh the editor
						refresh(simulationServer);
						
						//refresh the wave form
						refreshInternalWaveForm(simulationServer);

						if(!terminate) {
							refreshInTimer(simulationServer);
						}
					}
				}
			});
		}
		/**
		 *  refresh the wave form
		 * @param simulationServer
		 */
		public void refreshInternalWaveForm(SimulationServer simulationServer) {
			// Returns early when no view has been opened, the view's control is disposed, or there
			// is no wave form. Otherwise it draws the wave form at the server's current time and
			// rebuilds the view's diagram.
			if(view==null) return;
			if(view.getDiagramController().getControl().isDisposed())
				return;
			if(waveForm==null) return;
			waveForm.refresh(simulationServer.getTime());
			view.getDiagramController().invalidate(null);
			view.getDiagramController().updateZoomScrollIndicators();
			view.getDiagramController().getToolManager().refreshSelectionDependentToolBars();
			view.getDiagramController().getDiagram().build();
		}
		
		private WaveForm waveForm;
		
		public void addObjectInWaveForm(SimulationServer simulationServer) {
			// Recording happens only for a plain topology editor, not for a
			// SimulationTopology30Edior.
			if(!(editor instanceof SimulationTopology30Edior)) {
				if(waveForm==null) {
					waveForm = new WaveForm();
				}
				
				// An empty wave form is still created when the selection is empty. Only the first
				// selected element is used.
				if(editor.getDiagramController().getSelectedElements().isEmpty())
					return;
				Element psp = (Element) editor.getDiagramController().getSelectedElements().get(0);
				Object model = psp.getModel();
				if(model instanceof CommunicationConnector) {
					CommunicationConnector cu = (CommunicationConnector) model;	
					// A connector is recorded under "ecu/channel" built from both fully qualified
					// names, so ECU E on channel C records "E/C". When record returns null,
					// nothing is added.
					String busName = IdentifiableUtil30.getFullyQualifiedName(cu.getChannel());
					String ecuName =IdentifiableUtil30.getFullyQualifiedName(cu.getEcuInstance());
					GObject sim=simulationServer.record(ecuName+"/"+busName);
					if(sim!=null && waveForm != null) {
						Signal sig = simulationServer.getRecordTrace(sim);
						Chronogram ch = new Chronogram();
						Channel s1 = new Channel(new GiottoSignalProvider(sig, simulationServer.getApi()),ch);
						ch.getChannels().add(s1);
						waveForm.getVisulaItems().add(ch);
					}				
				}
				
				if(model instanceof PhysicalChannel) {
					PhysicalChannel phy = (PhysicalChannel) model;
					String busName = IdentifiableUtil30.getFullyQualifiedName(phy);
					// A channel is recorded under its own fully qualified name. Its chronogram
					// channel takes the element's background colour, which may be null.
					GObject block=simulationServer.record(busName);
					if(block!=null) {
						// A PhysicalChannel model is expected on a PhysicalChannelElement; otherwise
						// this cast throws.
						PhysicalChannelElement p = (PhysicalChannelElement) psp;
						RGB bgcolor = p.getBgcolor();
						
						Signal sig = simulationServer.getRecordTrace(block);
						if(waveForm==null) {
							waveForm = new WaveForm();
						}
						if(waveForm != null) {
							Chronogram ch = new Chronogram();
							Channel s1 = new Channel(new GiottoSignalProvider(sig, simulationServer.getApi()),ch);
							ch.getChannels().add(s1);
							s1.setRgb(bgcolor);
							waveForm.getVisulaItems().add(ch);
						}
					}		
				}
				
			}
		}

		/**
		 * Created on the first call, so every caller gets the same non-null map.
		 */
		public Map<GBlock, RGB> getObservedBlocks() {
			if(this.observedBlocks==null) {
				this.observedBlocks=new HashMap<GBlock, RGB>();
			}
			return observedBlocks;
		}
		private Map<GBlock, RGB> observedBlocks;

		
		private WaveFormView view;
		
		/**
		 *  open wave form view
		 */
		public void openWaveForm(SimulationServer simulationServer) {
			try {
				// Each call replaces waveForm with a new empty one, which drops chronograms added
				// earlier. The view receives this instance and the server, and is drawn at time 0.
				// On PartInitException the trace is printed and view keeps its previous value.
				waveForm = new WaveForm();
				view = (WaveFormView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(WaveFormView.VIEW_ID);
				view.setWaveForm(this.waveForm);
				view.getDiagramController().invalidateRectangle(null);
				view.getDiagramController().getDiagram().build();
				view.setSimulationServer(simulationServer);
				this.waveForm.refresh(0.0);
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 *  close wave form view
		 */
		
		public void dispose() {
			// Disposes only the wave-form view; the topology editor stays open.
			if(view!=null) {
				view.dispose();
			}
		}
}
