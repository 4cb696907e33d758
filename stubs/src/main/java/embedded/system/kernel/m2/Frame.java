/* Stand-in for the embedded system kernel model's Frame: a frame sent by an ECU on a bus, with its
 * identifier, length (bytes), trigger and shown period and offset (ms). */
package embedded.system.kernel.m2;

public class Frame extends Triggable {
	private final int frameId, dlc;
	private final double period, offset;
	private final ECU ecu;
	private final Bus bus;

	Frame(String name, int frameId, int dlc, double period, double offset, Trigger trigger, ECU ecu, Bus bus) {
		super(name, trigger);
		this.frameId = frameId;
		this.dlc = dlc;
		this.period = period;
		this.offset = offset;
		this.ecu = ecu;
		this.bus = bus;
	}

	public int getFrameId() {
		return frameId;
	}

	public int getDlc() {
		return dlc;
	}

	public double getPeriod() {
		return period;
	}

	public double getOffset() {
		return offset;
	}

	public ECU getEcu() {
		return ecu;
	}

	public Bus getBus() {
		return bus;
	}
}
