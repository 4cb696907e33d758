/* Stand-in for the diagram kit's element: one figure of a diagram, in diagram units. */
package com.geensys.swt.diagrams;

import com.geensys.swt.geometry.Geometry;
import com.geensys.swt.graphics.GC;

import java.util.List;

public interface Element {

	Object getModel();

	/** Merges the element's bounds into boundingRectangle. */
	void getBounds(float[] boundingRectangle, DisplayingContext context);

	float[] getReferencePoint();

	void display(GC gc, DisplayingContext context);

	/** Called when the pointer rests on the element; true when it showed a tool tip. */
	boolean toolTipRequest(float[] point, EditingContext context);

	/** Adds this element to elements when detectionPoint hits it. */
	void hitTesting(float[] detectionPoint, float[] selectionAreaRectangle, int state, List<Element> elements, EditingContext context);

	/** Base of the elements: no model and no figure; hit inside its bounds. */
	class Stub implements Element {

		public Object getModel() {
			return null;
		}

		public void getBounds(float[] boundingRectangle, DisplayingContext context) {
		}

		public float[] getReferencePoint() {
			return null;
		}

		public void display(GC gc, DisplayingContext context) {
		}

		public boolean toolTipRequest(float[] point, EditingContext context) {
			return false;
		}

		public void hitTesting(float[] detectionPoint, float[] selectionAreaRectangle, int state, List<Element> elements, EditingContext context) {
			float[] bounds = Geometry.emptyRectangle();
			getBounds(bounds, context);
			if (detectionPoint != null && Geometry.rectangleContainsPoint(bounds, detectionPoint))
				elements.add(this);
		}
	}
}
