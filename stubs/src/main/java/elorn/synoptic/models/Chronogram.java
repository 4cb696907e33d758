/* Stand-in for the synoptic kit's chronogram: channels drawn against one time scale. */
package elorn.synoptic.models;

import java.util.ArrayList;
import java.util.List;

public class Chronogram implements VisualItem {
	private final List<Channel> channels = new ArrayList<Channel>();
	private final Scale scaleX = new Scale();

	public List<Channel> getChannels() {
		return channels;
	}

	/** The time scale: max is the wave form's end time. */
	public Scale getScaleX() {
		return scaleX;
	}

	/** The channels share the chronogram's height when drawn: no size to reset. */
	public void resetChannelSize() {
	}

	/** A scale of a chronogram (time) or of a channel (values). */
	public static class Scale {
		public double max;
		public Double slider;
		public boolean visible = true;

		/** A marked position, drawn as a line across the chronogram; null: none. */
		public void setSlider(Double slider) {
			this.slider = slider;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}
}
