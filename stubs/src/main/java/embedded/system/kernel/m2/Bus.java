/* Stand-in for the embedded system kernel model's Bus: a named bus with its speed (kbit/s) and the frames
 * sent on it. Buses are equal by name. */
package embedded.system.kernel.m2;

import java.util.ArrayList;
import java.util.List;

public class Bus {
	private final String name;
	private final double speed;
	final List<Frame> frames = new ArrayList<Frame>();

	public Bus(String name, double speed, String type) {
		this.name = name;
		this.speed = speed;
	}

	public String getName() {
		return name;
	}

	public double getSpeed() {
		return speed;
	}

	/** Adds a frame sent every period (ms) after offset, with a jitter. */
	public void addCyclicFrame(String name, int id, double period, double offset, int dlc, double deadline, ECU ecu, double jitter) {
		frames.add(new Frame(name, id, dlc, period, offset, new CyclicTrigger(period, offset, jitter), ecu, this));
	}

	/** Adds a frame sent by several triggers (cyclic and event ones), or run by a lone one; period and offset are shown only. */
	public void addMixedFrame(String name, int id, int dlc, double period, double offset, ArrayList<Trigger> triggers, ECU ecu) {
		frames.add(new Frame(name, id, dlc, period, offset, triggers.size() == 1 ? triggers.get(0) : new CompositeTrigger(triggers), ecu, this));
	}

	/** Adds a frame run by its triggers: one cyclic, one event or several (mixed, shown with its first cyclic period and offset). */
	public void addFrame(String name, int id, int dlc, ArrayList<Trigger> triggers, ECU ecu) {
		CyclicTrigger c = (CyclicTrigger) triggers.stream().filter(t -> t instanceof CyclicTrigger).findFirst().orElse(new CyclicTrigger(0, 0, 0));
		frames.add(new Frame(name, id, dlc, c.getPeriod(), c.getOffset(), triggers.size() > 1 ? new CompositeTrigger(triggers) : triggers.get(0), ecu, this));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Bus b && name.equals(b.name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
