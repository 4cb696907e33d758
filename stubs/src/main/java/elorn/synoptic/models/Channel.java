/* Stand-in for the synoptic kit's channel: one recorded signal in a chronogram, with its colour,
   value range ("points": {min, max}), property and value scale. */
package elorn.synoptic.models;

import java.util.List;

import org.eclipse.swt.graphics.RGB;

public class Channel {

	/** Where a channel's samples come from. */
	public interface Provider {
		/** The name the signal is recorded under. */
		String getName();

		/** Samples in time order, each {time, value1, value2, ...}. */
		List<double[]> getSamples();
	}

	private final Provider provider;
	private final Chronogram.Scale scale = new Chronogram.Scale();
	private RGB rgb;
	private float[] points;
	private String property;

	/** chronogram: the one the caller adds this channel to. */
	public Channel(Provider provider, Chronogram chronogram) {
		this.provider = provider;
	}

	public Provider getProvider() {
		return provider;
	}

	public Chronogram.Scale getScale() {
		return scale;
	}

	public RGB getRgb() {
		return rgb;
	}

	public void setRgb(RGB rgb) {
		this.rgb = rgb;
	}

	/** {min, max} of the values drawn, or null to fit the samples. */
	public float[] getPoints() {
		return points;
	}

	public void setPoints(float[] points) {
		this.points = points;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	/** The kit draws nothing from the channel's model. */
	public void setModel(Object model) {
	}
}
