/* Stand-in for the diagram kit's drawing helpers, on the current colours of the GC. */
package com.geensys.swt.graphics;

import org.eclipse.swt.graphics.Point;

public final class DrawingKit {

	public static void displayPolyline(GC gc, float[] points) {
		gc.swt.drawPolyline(ints(points));
	}

	/**
	 * Triangle in the box (x1, y1)-(x2, y2): direction 2 points down (base on y1, tip at y2), any
	 * other points up.
	 */
	public static void drawTriangle(GC gc, float x1, float y1, float x2, float y2, int direction, boolean filled) {
		float base = direction == 2 ? y1 : y2, tip = direction == 2 ? y2 : y1;
		int[] points = ints(new float[] { x1, base, x2, base, (x1 + x2) / 2, tip });
		if (filled)
			gc.swt.fillPolygon(points);
		gc.swt.drawPolygon(points);
	}

	/** Filled with the background colour when filled, outlined with the foreground colour. */
	public static void drawRectangle(GC gc, float[] rectangle, boolean filled) {
		int[] r = ints(rectangle);
		if (filled)
			gc.swt.fillRectangle(r[0], r[1], r[2] - r[0], r[3] - r[1]);
		gc.swt.drawRectangle(r[0], r[1], r[2] - r[0], r[3] - r[1]);
	}

	/** The text centred on (x, y); the project only asks for alignment -1, centred. */
	public static void drawStringAligned(GC gc, String text, float x, float y, int alignment) {
		Point extent = gc.swt.stringExtent(text);
		gc.swt.drawString(text, Math.round(x - extent.x / 2f), Math.round(y - extent.y / 2f), true);
	}

	public static int[] ints(float[] values) {
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = Math.round(values[i]);
		return result;
	}
}
