/* Stand-in for the diagram kit's diagram: the elements that build() makes from a model, drawn in
   their order (the last on top). */
package com.geensys.swt.diagrams;

import com.geensys.swt.geometry.Geometry;
import com.geensys.swt.graphics.GC;

import java.util.ArrayList;
import java.util.List;

public abstract class Diagram {
	private final List<Element> elements = new ArrayList<Element>();

	public Object getModel() {
		return null;
	}

	/** Reads the model before the first build; nothing to read by default. */
	public void init() {
	}

	public abstract void build();

	public List<Element> getElements() {
		return elements;
	}

	public void addElement(Element element) {
		elements.add(element);
	}

	public void clearElements() {
		elements.clear();
	}

	/** This kit keeps no elements of earlier builds: nothing to clear. */
	public void clearOldElements() {
	}

	/** The bounds of all elements, {0, 0, 0, 0} without elements. */
	public float[] getElementsBounds(DisplayingContext context) {
		float[] bounds = Geometry.emptyRectangle();
		for (Element element : elements)
			element.getBounds(bounds, context);
		return elements.isEmpty() ? new float[4] : bounds;
	}

	public void display(GC gc, DisplayingContext context) {
		for (Element element : elements)
			element.display(gc, context);
	}
}
