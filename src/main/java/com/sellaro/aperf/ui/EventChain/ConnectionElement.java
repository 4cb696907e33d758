/*
 * Draws one vertical link between two neighbouring items of an event chain, and its tooltip shows
 * how long the chain took between those two items in its best and worst cases. The diagram creates
 * it with a segment {x, y1, x, y2} and a position index. Bounds, drawing and hit testing all read
 * that same points array.
 */
package com.sellaro.aperf.ui.EventChain;

import com.sellaro.aperf.util.ResultDescription2;
import com.geensys.swt.diagrams.DisplayingContext;
import com.geensys.swt.diagrams.EditingContext;
import com.geensys.swt.diagrams.Element;
import com.geensys.swt.geometry.Geometry;
import com.geensys.swt.graphics.DrawingKit;
import com.geensys.swt.graphics.GC;

import java.util.List;

public class ConnectionElement  extends Element.Stub {

	private float[] points;
	private ResultDescription2.ChainStats stats;
	/**
	 * Position of this link in the chain. getText reads dates at index and index - 1, so the index
	 * must be at least 1 whenever stats are present.
	 */
	private int index = 0;
	
	public ConnectionElement (float[] pos, ResultDescription2.ChainStats chainStats, int index) {
		this.points = pos;
		this.stats = chainStats;
		this.index = index;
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
		DrawingKit.displayPolyline(gc, points);
		// A small triangle spans 5 units either side of the line's x and reaches its lower end,
		// where the next item's box begins.
		DrawingKit.drawTriangle(gc, points[0]-5, points[3]-5 , points[0]+5, points[3], 2, false);
	}
	@Override
	public boolean toolTipRequest (float[] point, EditingContext context) {	
		String tooltip = getText();
		context.showBalloon(tooltip);
		return true;
	}
	
	private String getText() {
		String text = "";
		// Without statistics the tooltip is an empty string.
		if (stats == null) {
			return text;
		}
		
		double[] dates = stats.getBestCase().dates;
		double[] datesW = stats.getWorstCase().dates;
		// Date differences are divided by 1000 to print seconds. For example, dates[1] = 3500 and
		// dates[2] = 5000 give 1.5 (s).
		text = "Time for the best case : " + ((dates[index]-dates[index-1])/1000) + " (s)\n"
				+ "Time for the worst case : " + ((datesW[index]-datesW[index-1])/1000) +  " (s)";
		
		
		return text;
	}
	
	@Override
	public void hitTesting (float[] detectionPoint,float[] selectionAreaRectangle, int state, List<Element> elements,EditingContext context) {
	
		if(detectionPoint!= null) {
			// Only the copy is widened, by 10, so the zero-width segment still catches nearby
			// clicks and the shared points stay unchanged.
			float[] copyPoints = Geometry.copyPoints(points);
			Geometry.expandRectangle(copyPoints,10, 10);
			if(Geometry.rectangleContainsPoint(copyPoints, detectionPoint))
				elements.add(this);
		}
	}
}
