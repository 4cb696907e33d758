/* Stand-in for the host's topology diagram: a package's ECUs (boxes in a row), physical channels
   (lines under them) and communication connectors (from an ECU down to its channel), with the
   values and tool tips of the simulation bridge found in the controller's data. */
package com.geensys.autosar.diagram.topology30.editors;

import autosar3x.genericstructure.infrastructure.ARObject;
import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationConnector;
import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;
import autosar3x.system.fibex.fibexcore.coretopology.PhysicalChannel;

import com.geensys.autosar.diagram.topology30.element.PhysicalChannelElement;
import com.geensys.autosar.diagram.topology30.simulation.ISimulationBridge;
import com.geensys.swt.diagrams.Diagram;
import com.geensys.swt.diagrams.DisplayingContext;
import com.geensys.swt.diagrams.EditingContext;
import com.geensys.swt.diagrams.Element;
import com.geensys.swt.geometry.Geometry;
import com.geensys.swt.graphics.DrawingKit;
import com.geensys.swt.graphics.GC;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class TopologyDiagram30 extends Diagram {
	private static final RGB[] COLORS = { new RGB(200, 60, 50), new RGB(50, 100, 200), new RGB(40, 150, 70), new RGB(190, 130, 20) };
	private final ARPackage model;
	private final List<EcuInstance> ecus = new ArrayList<EcuInstance>();
	private final List<PhysicalChannel> channels = new ArrayList<PhysicalChannel>();
	private final List<CommunicationConnector> connectors = new ArrayList<CommunicationConnector>();

	public TopologyDiagram30(ARPackage model) {
		this.model = model;
	}

	@Override
	public Object getModel() {
		return model;
	}

	/** Reads the ECUs, channels and connectors that the package holds. */
	@Override
	public void init() {
		ecus.clear();
		channels.clear();
		connectors.clear();
		for (Iterator<EObject> contents = model.eAllContents(); contents.hasNext();) {
			EObject object = contents.next();
			if (object instanceof EcuInstance)
				ecus.add((EcuInstance) object);
			else if (object instanceof PhysicalChannel)
				channels.add((PhysicalChannel) object);
			else if (object instanceof CommunicationConnector)
				connectors.add((CommunicationConnector) object);
		}
	}

	@Override
	public void build() {
		clearElements();
		float right = 60 + Math.max(1, ecus.size()) * 160;
		for (int j = 0; j < channels.size(); j++)
			addElement(new PhysicalChannelElement(channels.get(j), new float[] { 20, 170 + 60 * j, right, 170 + 60 * j }, COLORS[j % COLORS.length]));
		for (CommunicationConnector connector : connectors) {
			int i = ecus.indexOf(connector.getEcuInstance()), j = channels.indexOf(connector.getChannel());
			if (i >= 0 && j >= 0) {
				float x = 80 + 160 * i + 20 * j;
				addElement(new Item(connector, new float[] { x, 100, x, 170 + 60 * j }));
			}
		}
		for (int i = 0; i < ecus.size(); i++)
			addElement(new Item(ecus.get(i), new float[] { 60 + 160 * i, 40, 180 + 160 * i, 100 }));
	}

	/** The bridge's value (or tool tip) for a model object; "" without a bridge. */
	public static String bridgeText(DisplayingContext context, Object model, boolean toolTip) {
		ISimulationBridge bridge = context.getData(ISimulationBridge.class);
		if (bridge == null)
			return "";
		return toolTip ? bridge.getToolTip((ARObject) model) : bridge.getDisplay((ARObject) model);
	}

	/** An ECU (a box) or a connector (a line), with the bridge's value. */
	static class Item extends Element.Stub {
		private final Object model;
		private final float[] points;

		Item(Object model, float[] points) {
			this.model = model;
			this.points = points;
		}

		@Override
		public Object getModel() {
			return model;
		}

		@Override
		public void getBounds(float[] boundingRectangle, DisplayingContext context) {
			float[] bounds = points.clone();
			Geometry.expandRectangle(bounds, 4, 0);
			Geometry.rectangleMergeWithRectangle(boundingRectangle, bounds);
		}

		@Override
		public void display(GC gc, DisplayingContext context) {
			String value = bridgeText(context, model, false);
			if (model instanceof EcuInstance) {
				gc.swt.setBackground(new Color(255, 248, 220));
				DrawingKit.drawRectangle(gc, points, true);
				DrawingKit.drawStringAligned(gc, ((Identifiable) model).getShortName(), (points[0] + points[2]) / 2, points[1] + 15, -1);
				gc.swt.setForeground(gc.swt.getDevice().getSystemColor(SWT.COLOR_BLUE));
				DrawingKit.drawStringAligned(gc, value, (points[0] + points[2]) / 2, points[1] + 40, -1);
			} else {
				DrawingKit.displayPolyline(gc, points);
				gc.swt.setForeground(gc.swt.getDevice().getSystemColor(SWT.COLOR_BLUE));
				gc.swt.drawString(value, Math.round(points[0]) + 3, Math.round(points[1] + points[3]) / 2 - 20, true);
			}
			gc.swt.setForeground(gc.swt.getDevice().getSystemColor(SWT.COLOR_BLACK));
			gc.swt.setBackground(gc.swt.getDevice().getSystemColor(SWT.COLOR_WHITE));
		}

		@Override
		public boolean toolTipRequest(float[] point, EditingContext context) {
			context.showBalloon(bridgeText(context, model, true));
			return true;
		}
	}
}
