/* Stand-in for the diagram kit's geometry. Rectangles are {x1, y1, x2, y2}, points {x, y}. */
package com.geensys.swt.geometry;

public final class Geometry {

	/** An empty rectangle, that any merge replaces. */
	public static float[] emptyRectangle() {
		return new float[] { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
	}

	/** Grows rectangle to hold other (a rectangle, or a line {x1, y1, x2, y2}). */
	public static void rectangleMergeWithRectangle(float[] rectangle, float[] other) {
		rectangle[0] = Math.min(rectangle[0], Math.min(other[0], other[2]));
		rectangle[1] = Math.min(rectangle[1], Math.min(other[1], other[3]));
		rectangle[2] = Math.max(rectangle[2], Math.max(other[0], other[2]));
		rectangle[3] = Math.max(rectangle[3], Math.max(other[1], other[3]));
	}

	public static float[] getPoint(float[] points, int index) {
		return new float[] { points[2 * index], points[2 * index + 1] };
	}

	public static float[] copyPoints(float[] points) {
		return points.clone();
	}

	/** Grows the rectangle by dx on the left and right and by dy above and below, in place. */
	public static void expandRectangle(float[] rectangle, float dx, float dy) {
		rectangle[0] -= dx;
		rectangle[1] -= dy;
		rectangle[2] += dx;
		rectangle[3] += dy;
	}

	public static boolean rectangleContainsPoint(float[] rectangle, float[] point) {
		return point[0] >= rectangle[0] && point[0] <= rectangle[2] && point[1] >= rectangle[1] && point[1] <= rectangle[3];
	}
}
