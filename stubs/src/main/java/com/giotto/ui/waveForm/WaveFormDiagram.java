/* Stand-in for the simulator UI's wave form diagram: one chronogram element per chronogram of the
   wave form, one under the other; save() writes them in the view's config format. */
package com.giotto.ui.waveForm;

import com.giotto.ui.models.WaveForm;

import elorn.diagrams.Diagram;
import elorn.synoptic.elements.ChronogramElement;
import elorn.synoptic.models.Channel;
import elorn.synoptic.models.Chronogram;
import elorn.synoptic.models.VisualItem;

import java.io.IOException;
import java.io.PrintWriter;

public class WaveFormDiagram extends Diagram {
	private WaveForm model;

	public WaveFormDiagram(WaveForm model) {
		this.model = model;
	}

	@Override
	public Object getModel() {
		return model;
	}

	public void setModel(WaveForm model) {
		this.model = model;
	}

	@Override
	public void build() {
		clearElements();
		if (model == null)
			return;
		float y = 10;
		for (VisualItem item : model.getVisulaItems())
			if (item instanceof Chronogram) {
				addElement(new ChronogramElement((Chronogram) item, new float[] { 10, y, 610, y + 100 }));
				y += 110;
			}
	}

	/** One line per channel: "Channel|dataName=..|points=min;max|color=r;g;b|property=..". */
	public void save(String path) throws IOException {
		try (PrintWriter writer = new PrintWriter(path)) {
			for (VisualItem item : model.getVisulaItems())
				for (Channel channel : ((Chronogram) item).getChannels()) {
					String line = "Channel|dataName=" + channel.getProvider().getName();
					if (channel.getPoints() != null)
						line += "|points=" + channel.getPoints()[0] + ";" + channel.getPoints()[1];
					if (channel.getRgb() != null)
						line += "|color=" + channel.getRgb().red + ";" + channel.getRgb().green + ";" + channel.getRgb().blue;
					if (channel.getProperty() != null)
						line += "|property=" + channel.getProperty();
					writer.println(line);
				}
		}
	}
}
