/* Stand-in for the diagram kit's geometry: affine transformation of points. */
package elorn.geometry;

public final class Transformation {

	/**
	 * Applies the matrix {a, b, c, d, e, f} (x' = a x + c y + e, y' = b x + d y + f) to the points
	 * {x0, y0, x1, y1, ...}, in place.
	 */
	public static void transform(float[] matrix, float[] points) {
		for (int i = 0; i + 1 < points.length; i += 2) {
			float x = points[i], y = points[i + 1];
			points[i] = matrix[0] * x + matrix[2] * y + matrix[4];
			points[i + 1] = matrix[1] * x + matrix[3] * y + matrix[5];
		}
	}
}
