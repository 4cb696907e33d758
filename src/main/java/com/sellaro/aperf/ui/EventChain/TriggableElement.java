/*
 * Draws one chain item as a filled box labelled with its name and its cycle or period in seconds.
 * The diagram passes in the points array, and this element widens it in place when the label does
 * not fit. Later bounds queries therefore see the larger box.
 */
package com.sellaro.aperf.ui.EventChain;

import com.geensys.swt.diagrams.DisplayingContext;
import com.geensys.swt.diagrams.Element;
import com.geensys.swt.geometry.Geometry;
import com.geensys.swt.graphics.DrawingKit;
import com.geensys.swt.graphics.GC;

import embedded.system.kernel.m2.Frame;
import embedded.system.kernel.m2.FunctionCall;
import embedded.system.kernel.m2.Signal;
import embedded.system.kernel.m2.Triggable;

import org.eclipse.swt.graphics.Point;

public class TriggableElement  extends Element.Stub {

	private float[] points;
	private Triggable model;
	
	public TriggableElement(Triggable item,float[] pos){
		this.points = pos;
		this.model = item;
		
	}
		
	@Override
	public void getBounds(float[] boundingRectangle, DisplayingContext context) {
		Geometry.rectangleMergeWithRectangle (boundingRectangle,points);	
	}
	
	@Override
	public float[] getReferencePoint() {		
		return Geometry.getPoint( points , 0);
	}	
	@Override
	public void display(GC gc, DisplayingContext context) {

		// A FunctionCall, Frame or Signal divides its cycle or period by 1000 to get seconds. Any
		// other item type shows 0.
		double time = 0;
		
		if(model instanceof FunctionCall) {
			FunctionCall fc = (FunctionCall) model;
			time = (fc.getCycle()) /1000.0;
		}
		else if(model instanceof Frame) {
			Frame f = (Frame) model;
			time = (f.getPeriod()) /1000.0;
		}
		else if(model instanceof Signal) {
			Signal s = (Signal) model;
			time = (s.getCycle()) /1000.0;
		}
		
		String displayStr = model.getName()+"period " + time + "(s)";
		
	    Point stringExtent = gc.stringExtent(displayStr);
	    // The box only ever grows. A 50-wide box at x 50 with an 80-wide label gets its right edge
	    // moved to 140, and the box keeps that width for later draws.
	    if(stringExtent.x >= points[2]- points[0])
	    	points[2] = points[0] + stringExtent.x + 10;
	    DrawingKit.drawRectangle(gc, points , true);
		DrawingKit.drawStringAligned(gc, displayStr, (points[0] +points[2])/2, (points[1] +points[3])/2 , -1);
	}
}
