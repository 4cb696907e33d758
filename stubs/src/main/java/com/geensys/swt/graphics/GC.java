/* Stand-in for the diagram kit's graphics context: the SWT GC an element draws on, in diagram units
   (the controller sets the SWT transformation of its zoom). */
package com.geensys.swt.graphics;

import org.eclipse.swt.graphics.Point;

public class GC {
	public final org.eclipse.swt.graphics.GC swt;

	public GC(org.eclipse.swt.graphics.GC swt) {
		this.swt = swt;
	}

	public Point stringExtent(String text) {
		return swt.stringExtent(text);
	}
}
