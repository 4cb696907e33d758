/* Stand-in for the topology diagram's physical channel: a bus line {x1, y, x2, y} in its colour
   with its name and the bridge's value, on a wide yellow band while the bridge says it is busy. */
package com.geensys.autosar.diagram.topology30.element;

import autosar3x.system.fibex.fibexcore.coretopology.PhysicalChannel;

import com.geensys.ab.common30.utils.IdentifiableUtil30;
import com.geensys.autosar.diagram.topology30.editors.TopologyDiagram30;
import com.geensys.autosar.diagram.topology30.simulation.ISimulationBridge;
import com.geensys.swt.diagrams.DisplayingContext;
import com.geensys.swt.diagrams.EditingContext;
import com.geensys.swt.diagrams.Element;
import com.geensys.swt.geometry.Geometry;
import com.geensys.swt.graphics.DrawingKit;
import com.geensys.swt.graphics.GC;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class PhysicalChannelElement extends Element.Stub {
	private final PhysicalChannel model;
	private final float[] points;
	private final RGB bgcolor;

	public PhysicalChannelElement(PhysicalChannel model, float[] points, RGB bgcolor) {
		this.model = model;
		this.points = points;
		this.bgcolor = bgcolor;
	}

	@Override
	public Object getModel() {
		return model;
	}

	public RGB getBgcolor() {
		return bgcolor;
	}

	@Override
	public float[] getReferencePoint() {
		return Geometry.getPoint(points, 0);
	}

	@Override
	public void getBounds(float[] boundingRectangle, DisplayingContext context) {
		Geometry.rectangleMergeWithRectangle(boundingRectangle, new float[] { points[0], points[1] - 20, points[2], points[3] + 6 });
	}

	@Override
	public void display(GC gc, DisplayingContext context) {
		ISimulationBridge bridge = context.getData(ISimulationBridge.class);
		if (bridge != null && bridge.busIsBusy(IdentifiableUtil30.getFullyQualifiedName(model))) {
			gc.swt.setForeground(gc.swt.getDevice().getSystemColor(SWT.COLOR_YELLOW));
			gc.swt.setLineWidth(14);
			DrawingKit.displayPolyline(gc, points);
		}
		gc.swt.setForeground(new Color(bgcolor));
		gc.swt.setLineWidth(4);
		DrawingKit.displayPolyline(gc, points);
		gc.swt.setLineWidth(1);
		gc.swt.setForeground(gc.swt.getDevice().getSystemColor(SWT.COLOR_BLACK));
		gc.swt.drawString(model.getShortName() + "   " + TopologyDiagram30.bridgeText(context, model, false), Math.round(points[0]), Math.round(points[1]) - 22, true);
	}

	@Override
	public boolean toolTipRequest(float[] point, EditingContext context) {
		context.showBalloon(TopologyDiagram30.bridgeText(context, model, true));
		return true;
	}
}
