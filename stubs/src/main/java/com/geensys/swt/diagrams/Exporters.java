/* Stand-in for the diagram kit's exporters: a diagram drawn into a JPEG file. */
package com.geensys.swt.diagrams;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

public final class Exporters {

	/**
	 * Writes the diagram's elements, scaled, as a JPEG at path. quality runs from 1 to 4 (JPEG
	 * quality 25 to 100). To be called on the UI thread.
	 */
	public static void exportToImage(Diagram diagram, String path, float scale, int quality) {
		DiagramController context = new DiagramController(diagram, 0, scale, null);
		float[] bounds = diagram.getElementsBounds(context);
		Display display = Display.getDefault();
		Image image = new Image(display, Math.max(1, Math.round((bounds[2] - bounds[0]) * scale) + 1),
				Math.max(1, Math.round((bounds[3] - bounds[1]) * scale) + 1));
		GC gc = new GC(image);
		gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.fillRectangle(image.getBounds());
		Transform transform = new Transform(display, scale, 0, 0, scale, -bounds[0] * scale, -bounds[1] * scale);
		gc.setTransform(transform);
		DiagramController.draw(gc, diagram, context);
		gc.dispose();
		transform.dispose();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		loader.compression = quality * 25;
		loader.save(path, SWT.IMAGE_JPEG);
		image.dispose();
	}
}
