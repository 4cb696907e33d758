/* Stand-in for the synoptic kit's chronogram element: a chronogram's channels drawn as step lines
   over time (0 to the end time), in a rectangle {x1, y1, x2, y2}. */
package elorn.synoptic.elements;

import com.geensys.swt.diagrams.DisplayingContext;
import com.geensys.swt.geometry.Geometry;
import com.geensys.swt.graphics.DrawingKit;
import com.geensys.swt.graphics.GC;

import elorn.synoptic.models.Channel;
import elorn.synoptic.models.Chronogram;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class ChronogramElement extends com.geensys.swt.diagrams.Element.Stub implements elorn.diagrams.Element {
	private final Chronogram model;
	private final float[] rectangle;

	public ChronogramElement(Chronogram model, float[] rectangle) {
		this.model = model;
		this.rectangle = rectangle;
	}

	@Override
	public Object getModel() {
		return model;
	}

	@Override
	public void getBounds(float[] boundingRectangle, DisplayingContext context) {
		Geometry.rectangleMergeWithRectangle(boundingRectangle, rectangle);
	}

	@Override
	public void display(GC gc, DisplayingContext context) {
		float x = rectangle[0], y = rectangle[1], width = rectangle[2] - x, height = rectangle[3] - y;
		DrawingKit.drawRectangle(gc, rectangle, true);
		double end = model.getScaleX().max;
		for (Channel channel : model.getChannels())
			for (double[] sample : channel.getProvider().getSamples())
				end = Math.max(end, sample[0]);
		if (end <= 0)
			end = 1;
		gc.swt.drawString(String.valueOf((float) end), Math.round(rectangle[2]) - gc.stringExtent(String.valueOf((float) end)).x - 4, Math.round(rectangle[3]) - 16, true);
		int row = 0;
		for (Channel channel : model.getChannels()) {
			List<double[]> samples = channel.getProvider().getSamples();
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			if (channel.getPoints() != null) {
				min = channel.getPoints()[0];
				max = channel.getPoints()[1];
			} else
				for (double[] sample : samples)
					for (int k = 1; k < sample.length; k++) {
						min = Math.min(min, sample[k]);
						max = Math.max(max, sample[k]);
					}
			if (min > max) {
				min = 0;
				max = 1;
			} else if (min == max)
				max = min + 1;
			gc.swt.setForeground(new Color(channel.getRgb() != null ? channel.getRgb() : new RGB(0, 0, 0)));
			String label = channel.getProvider().getName() + (channel.getProperty() != null ? " (" + channel.getProperty() + ")" : "");
			if (channel.getScale().visible)
				label += " [" + (float) min + ", " + (float) max + "]";
			gc.swt.drawString(label, Math.round(x) + 4, Math.round(y) + 2 + 14 * row++, true);
			for (int k = 1; !samples.isEmpty() && k < samples.get(0).length; k++) {
				float[] line = new float[samples.size() * 4 + 2];
				float last = y + height;
				for (int i = 0; i < samples.size(); i++) {
					double[] sample = samples.get(i);
					line[4 * i] = line[4 * i + 2] = x + (float) (sample[0] / end) * width;
					line[4 * i + 1] = last;
					line[4 * i + 3] = last = y + height - (float) ((sample[k] - min) / (max - min)) * (height - 4);
				}
				line[line.length - 2] = x + width;
				line[line.length - 1] = last;
				DrawingKit.displayPolyline(gc, line);
			}
		}
		if (model.getScaleX().slider != null) {
			int sliderX = Math.round(x + (float) (model.getScaleX().slider / end) * width);
			gc.swt.drawLine(sliderX, Math.round(y), sliderX, Math.round(y + height));
		}
		gc.swt.setForeground(gc.swt.getDevice().getSystemColor(org.eclipse.swt.SWT.COLOR_BLACK));
	}
}
