/* Stand-in for the simulator's system description: buses, ECUs and frames with their release patterns. */
package com.giotto.simarchiauto;

import java.util.ArrayList;
import java.util.List;

public class SystemDescription {

	public static final String CYCLIC_PATTERN = "CyclicPattern";
	public static final String TRIGGERED_PATTERN = "TriggeredPattern";

	/** Buses and ECUs stay null until the first is added; frames start empty, so that a result that
	 *  reads no file finds none. */
	private List<SDBus> buses;
	private List<Ecu> ecus;
	private List<SDFrame> frames = new ArrayList<SDFrame>();

	public List<SDBus> getBuses() {
		return buses;
	}

	public List<Ecu> getEcus() {
		return ecus;
	}

	public List<SDFrame> getFrames() {
		return frames;
	}

	/** The named bus, added once; the model object is not kept. */
	public SDBus addBus(String name, double speed, Object model) {
		SDBus bus = getBus(name);
		if (bus == null) {
			if (buses == null) buses = new ArrayList<SDBus>();
			buses.add(bus = new SDBus(name, speed));
		}
		return bus;
	}

	public Ecu addEcu(String name, Object model) {
		Ecu ecu = getEcu(name);
		if (ecu == null) {
			if (ecus == null) ecus = new ArrayList<Ecu>();
			ecus.add(ecu = new Ecu(name));
		}
		return ecu;
	}

	public SDFrame addFrame(String name, Integer id, Integer dlc, FramePattern pattern, Ecu ecu, SDBus bus, Object model) {
		SDFrame frame = new SDFrame(name, id, dlc, pattern, ecu, bus);
		frames.add(frame);
		return frame;
	}

	public SDFrame addCompositeFrame(String name, Integer id, Integer dlc, List<FramePattern> patterns, Ecu ecu, SDBus bus, Object model) {
		return addFrame(name, id, dlc, new CompositePattern(patterns), ecu, bus, model);
	}

	public SDBus getBus(String name) {
		if (buses != null) for (SDBus bus : buses) if (bus.getName().equals(name)) return bus;
		return null;
	}

	public Ecu getEcu(String name) {
		if (ecus != null) for (Ecu ecu : ecus) if (ecu.getName().equals(name)) return ecu;
		return null;
	}

	public static class SDBus {
		private final String name;
		private final double speed;

		SDBus(String name, double speed) {
			this.name = name;
			this.speed = speed;
		}

		public String getName() {
			return name;
		}

		/** As given by the description (bit/s for a model's cluster). */
		public double getSpeed() {
			return speed;
		}
	}

	public static class Ecu {
		private final String name;

		Ecu(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/** Frames compare by identifier, as they wait in an interface's buffer. */
	public static class SDFrame implements Comparable<Object> {
		private final String name;
		private final int id, dlc;
		private final FramePattern pattern;
		private final Ecu sourceEcu;
		private final SDBus bus;

		SDFrame(String name, int id, int dlc, FramePattern pattern, Ecu sourceEcu, SDBus bus) {
			this.name = name;
			this.id = id;
			this.dlc = dlc;
			this.pattern = pattern;
			this.sourceEcu = sourceEcu;
			this.bus = bus;
		}

		public String getName() {
			return name;
		}

		public int getId() {
			return id;
		}

		public int getDlc() {
			return dlc;
		}

		public FramePattern getFramePattern() {
			return pattern;
		}

		public Ecu getSourceEcu() {
			return sourceEcu;
		}

		public SDBus getBus() {
			return bus;
		}

		public int compareTo(Object o) {
			return Integer.compare(id, ((SDFrame) o).id);
		}
	}

	/** How a frame is released; times are in the description's unit (ms). */
	public static abstract class FramePattern {
	}

	/** Released at offset, offset + period, offset + 2 period... */
	public static class CyclicPattern extends FramePattern {
		private final double period, offset;

		public CyclicPattern(double period, double offset) {
			this.period = period;
			this.offset = offset;
		}

		public double getPeriod() {
			return period;
		}

		public double getOffset() {
			return offset;
		}
	}

	/** Released at pseudo-random intervals between minDeltaT and maxDeltaT. */
	public static class TriggeredPattern extends FramePattern {
		private final double minDeltaT, maxDeltaT;

		public TriggeredPattern(double minDeltaT, double maxDeltaT) {
			this.minDeltaT = minDeltaT;
			this.maxDeltaT = maxDeltaT;
		}

		public double getMinDeltaT() {
			return minDeltaT;
		}

		public double getMaxDeltaT() {
			return maxDeltaT;
		}
	}

	/** Released by each of its patterns. */
	public static class CompositePattern extends FramePattern {
		private final List<FramePattern> patterns;

		public CompositePattern(List<FramePattern> patterns) {
			this.patterns = patterns;
		}

		public List<FramePattern> getPatterns() {
			return patterns;
		}
	}
}
