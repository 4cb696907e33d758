/*
 * Shows recorded simulation signals as chronogram channels in the diagram view, or a "NOT
 * CONNECTED TO SIMULATION" text while no waveform model is set. setWaveForm swaps that text for a
 * diagram built around the given model, and dispose tears the diagram down and puts the text back.
 * Signals are added either by dropping text of the form name,r,g,b onto the canvas or by importing
 * a config file whose "Channel" lines are parsed into chronograms. Toolbar actions save and import
 * those files, and each transactional action is followed by a refresh of the waveform to its end
 * time.
 */
package com.sellaro.aperf.simulation;

import com.sellaro.aperf.Activator;
import com.sellaro.aperf.core.SimulationServer;
import com.giotto.GObject;
import com.giotto.ui.models.GiottoSignalProvider;
import com.giotto.ui.models.WaveForm;
import com.giotto.ui.waveForm.WaveFormDiagram;
import com.giotto.views.Signal;

import elorn.actions.Action;
import elorn.diagrams.Diagram;
import elorn.diagrams.DiagramController;
import elorn.geometry.Transformation;
import elorn.synoptic.elements.ChronogramElement;
import elorn.synoptic.models.Channel;
import elorn.synoptic.models.Chronogram;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

public class WaveFormView extends AbstractDiagramView {
	private static final String WAVEFORM_DOES_NOT_SUPPORT_THIS_KIND_OF_OBJECT = "Waveform does not support this kind of object.";
	private static final String NOT_CONNECTED_TO_SIMULATION = "NOT CONNECTED TO SIMULATION";
	public static final String VIEW_ID = "com.sellaro.aperf.simulation.WaveFormViewID";

	private WaveForm waveForm; // the model

	/**
	 * Drops are ignored while this is null; config import also uses it to look records up.
	 */
	protected SimulationServer simulationServer;//holds a reference to the simulation server

	private Image save_cfg_image;
	private Image load_cfg_image;

	/**
	 * Kept from createPartControl so setWaveForm and dispose can rebuild content in the same
	 * container later.
	 */
	private Composite parent; 
	private Text text;

	public SimulationServer getSimulationServer() {
		return simulationServer;
	}

	public void setSimulationServer(SimulationServer simulationServer) {
		this.simulationServer = simulationServer;
	}

	/**
	 * A non-null model replaces the placeholder text with a freshly built diagram and then hands
	 * the model to it; null only adds a placeholder text to the parent.
	 */
	public void setWaveForm(WaveForm waveForm) {
		if (waveForm != null) {

			if (text != null) {
				text.dispose();
				this.text = null;
			}

			this.waveForm = waveForm;
			// waveForm must be assigned first, because createPartControl builds the diagram only
			// when it is non-null and createDiagram reads it.
			createPartControl(parent);
			((WaveFormDiagram) getDiagramController().getDiagram()).setModel(waveForm);//handover of the model in the diagram
		} else {
			this.text = new Text(parent, SWT.NONE);
			this.text.setText(NOT_CONNECTED_TO_SIMULATION);
		}
	}

	@Override
	protected Diagram createDiagram() {
		return new WaveFormDiagram(waveForm);
	}

	@Override
	protected DiagramController createDiagramController(Diagram diagram, Control control, int destinationKind) {
		// The drop target is attached to the canvas before the controller is created and accepts
		// plain text for copy, move or link drops.
		DropTarget respondDrop = new DropTarget(control, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		respondDrop.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		respondDrop.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragOver(DropTargetEvent es) {
			}
			@Override
			public void drop(DropTargetEvent es) {
				if (es.data instanceof String && simulationServer != null){ 
					String data = (String) es.data;
					// Field 0 names the record and fields 1 to 3 give red, green and blue, e.g.
					// "speed,255,0,0" adds a red channel for the record named speed.
					String [] split = data.split(",");
					
					GObject record = simulationServer.record(split[0]);
					
					if(record != null){
					   Signal signal = simulationServer.getRecordTrace(record);
					   RGB rgb = new RGB(Integer.valueOf(split[1]), Integer.valueOf(split[2]), Integer.valueOf(split[3])) ;
					   // The mouse point is transformed in place by the controller's matrix, so
					   // the hit test below works on the transformed coordinates.
					   float [] points = getDiagramController().getMousePoint();
					   float [] tr = getDiagramController().getTransformationMatrix();
					   Transformation.transform(tr, points);
					   
						ChronogramElement ce = (ChronogramElement) getDiagramController().findElementUnder(points, ChronogramElement.class);
					   // Dropping on an existing chronogram resets its channel size and adds the
					   // channel there; elsewhere a new chronogram holding only this channel is
					   // appended to the waveform.
					   if(ce != null){
						   Chronogram chronogram = (Chronogram) ce.getModel(); 
						   chronogram.resetChannelSize();
						   Channel channel  = new Channel(new GiottoSignalProvider(signal, simulationServer.getApi()), chronogram);
						   channel.setRgb(rgb);
						   chronogram.getChannels().add(channel);
					   }else{
						   Chronogram chronogram = new Chronogram();
						   Channel channel = new Channel(new GiottoSignalProvider(signal, simulationServer.getApi()), chronogram);
						   channel.setRgb(rgb);
						   chronogram.getChannels().add(channel);
						   waveForm.getVisulaItems().add(chronogram);//adds a new Chronogram model element
					   }
					   waveForm.refresh(waveForm.getEndTime());
					   // Redraw, scroll indicators, toolbars and rebuild are only touched while
					   // the canvas still exists.
					   if (!control.isDisposed()) {
					   		getDiagramController().invalidate(null);
					   		getDiagramController().updateZoomScrollIndicators();
					   		getDiagramController().getToolManager().refreshSelectionDependentToolBars();
					   		getDiagramController().getDiagram().build();
					   }
					}else{
						//shows a warning dialog with the message
						   MessageDialog mdialog = new MessageDialog(parent.getShell(), null, null, WAVEFORM_DOES_NOT_SUPPORT_THIS_KIND_OF_OBJECT ,MessageDialog.WARNING,
						            new String[] { "OK" }, 0);
						   // Reached when the server returns no record for the dropped name, so no
						   // channel is added.
						   mdialog.open();
					}
				}
				
			}
		});

		// The drop listener reaches the controller created here only later, through
		// getDiagramController.
		return super.createDiagramController(diagram, control, destinationKind);
	}

	@Override
	public void createPartControl(Composite parent) {		
		this.parent = parent;
		if(waveForm != null){//when the simulation server is running
			super.createPartControl(this.parent);
			// The extra toolbar needs coolBar, which super.createPartControl has just created.
			contributeToToolBarManager();	
		}else{
			this.text = new Text(this.parent, SWT.NONE);
			this.text.setText(NOT_CONNECTED_TO_SIMULATION);
		}
	}
	
	private void contributeToToolBarManager() {
		// Save and import actions get their own tool bar inside a new cool item on the shared cool
		// bar.
		final ToolBar toolBar = new ToolBar(coolBar, SWT.FLAT);
		CoolItem myitem = new CoolItem(coolBar, SWT.FLAT);
		myitem.setControl(toolBar);
		save_cfg_image = Activator.getImageDescriptor("/icons/simulation/save_cfg.gif").createImage();
		Action.Stub actionSave = new Action.Stub("Save Config", save_cfg_image) {
			public void run() {
			  FileDialog d = null;

				try{
					d = new FileDialog(getDiagramController().getControl().getShell(), SWT.SAVE);
					d.setText("Save config File");
					d.setFilterExtensions(new String[]{"*.config"});
					// open returns null when the dialog is cancelled, in which case nothing is
					// saved.
					String s = d.open();

					if (s != null) {
						((WaveFormDiagram) getDiagramController().getDiagram()).save(s);
					}
				}catch(IOException ex){
					ex.printStackTrace();
					MessageDialog.openError(getDiagramController().getControl().getShell(), "Save config File", ex.getMessage());
				}
			}
		};
		actionSave.setStyle(4);
		getDiagramController().getToolManager().createToolItem(actionSave, toolBar);

		load_cfg_image = Activator.getImageDescriptor("/icons/simulation/load_cfg.gif").createImage();
		Action.Stub actionImport = new Action.Stub("Import Config", load_cfg_image) {
			public void run() {
			  FileDialog d = null;
				d = new FileDialog(getDiagramController().getControl().getShell());
				d.setText("Import config File");
				d.setFilterExtensions(new String[]{"*.config"});
				String s = d.open();

				if (s != null) {
					// Each line is re-terminated with a newline so parseConfigFile can split on it
					// again; a missing file leaves the text empty, which parses to no channels.
					StringBuilder config = new StringBuilder();
					try{
						Scanner fis= new Scanner(new File(s));
						try{
							while(fis.hasNextLine()){
								config.append(fis.nextLine()+"\n");
							}
						} finally{
							fis.close();
						}
					} catch(FileNotFoundException e){
						e.printStackTrace();
					}
					parseConfigFile(config);
				}
			}
		};
		actionImport.setStyle(4);
		getDiagramController().getToolManager().createToolItem(actionImport, toolBar);
		toolBar.redraw();
	}

	/**
	 * Lines are parsed independently and in file order; only lines starting with "Channel" have
	 * any effect.
	 */
	protected void parseConfigFile(StringBuilder config) {
		String [] lines = config.toString().split("\n");
		for (int i = 0; i < lines.length; i++) {
			parseLine(lines[i]);
		}
	}
	
/**
 * A line looks like Channel|dataName=speed|color=255;0;0|points=0;1, split on '|' and each field
 * after the keyword on '='. A dataName field creates a chronogram with one channel and appends it
 * to the waveform; points, color and property then apply to the latest channel on that line and
 * are skipped while none exists, so they must come after dataName.
 */
private void parseLine(String line){
	     Channel channel = null;
		  if(line.startsWith("Channel")){
			  String [] params = line.split("\\|");
			  for (int j = 1; j < params.length; j++) {
				  String [] param = params[j].split("=");
				  String parameter = param[0];
				  String value = param[1];
					
				  if("dataName".equals(parameter)){
					  Chronogram chronogram = createChronogram();
					  channel = createChannel(value, chronogram);
					  chronogram.getChannels().add(channel);
					  waveForm.getVisulaItems().add(chronogram);
				  }
				  if("points".equals(parameter))
					  setPointOnChannel(channel, value);
				  if("color".equals(parameter))
					  setColorOnChannel(channel, value);
				  if("property".equals(parameter))
					  setPropertyOnChannel(channel, value);
			  }
	    }					
   }
	
	@Override
	protected void executeTransactionalAction(Action action) {
		// After the base transaction rebuilds the diagram, the waveform is refreshed to its end
		// time; skipped when no model is set.
		super.executeTransactionalAction(action);
		if(waveForm != null){
			waveForm.refresh(waveForm.getEndTime());
		}
	}
	
	private void setPropertyOnChannel(Channel channel, String value) {
		if(channel != null)
			channel.setProperty(value);
	}

	/**
	 * The value holds three semicolon-separated integers in red, green, blue order, e.g.
	 * "0;128;255".
	 */
	private void setColorOnChannel(Channel channel, String value) {
		if(channel != null){
			String [] values = value.split(";");
			RGB color = new RGB(Integer.valueOf(values[0]), Integer.valueOf(values[1]), Integer.valueOf(values[2]));
			
			channel.setRgb(color);
		}
	}
	
	/**
	 * Semicolon-separated numbers become the channel's point array in order, e.g. "0.5;1;2" gives
	 * {0.5, 1.0, 2.0}.
	 */
	private void setPointOnChannel(Channel channel, String value) {
		if(channel != null){
		String [] values = value.split(";");
		float [] points = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			points[i] = Float.valueOf(values[i]).floatValue();
		}
		channel.setPoints(points);
	  }
	}

	private Channel createChannel(String dataName, Chronogram chrono) {		
		// Looks the record up by name on the simulation server and wraps its trace in a signal
		// provider for the new channel.
		GObject record = simulationServer.record(dataName);
		Signal signal = simulationServer.getRecordTrace(record);
		return new Channel(new GiottoSignalProvider(signal, simulationServer.getApi()), chrono);
	}
	private Chronogram createChronogram() {
		return new Chronogram();
	}
	
	@Override
	public void dispose() {
		
		// the images only exist once the toolbar has been contributed
		if (load_cfg_image != null)
			load_cfg_image.dispose();
		if (save_cfg_image != null)
			save_cfg_image.dispose();
		
		// With the model cleared, a later createPartControl shows the placeholder text rather than
		// a diagram.
		waveForm = null;
		if(diagramController != null){
			((WaveFormDiagram) getDiagramController().getDiagram()).setModel(null);
			// Every child of the parent, including the cool bar and canvas, is disposed before the
			// controller reference is dropped and the placeholder text is added.
			Control [] children = parent.getChildren();
			for (int i = 0; i < children.length; i++) {
				Control control = children[i];
				control.dispose();
			}
			diagramController = null;

			text = new Text(parent, SWT.NONE);
			text.setText(NOT_CONNECTED_TO_SIMULATION);

			// Laying out the parent makes the new text appear in place of the disposed controls.
			parent.layout();
		}
	}

}
