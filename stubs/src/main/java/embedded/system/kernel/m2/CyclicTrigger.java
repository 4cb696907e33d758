package embedded.system.kernel.m2;

/* Stand-in for the ESK kernel model's CyclicTrigger: a period, an offset and a jitter, in ms. */
public class CyclicTrigger extends Trigger {
	private final double period, offset, jitter;

	public CyclicTrigger(double period, double offset, double jitter) {
		this.period = period;
		this.offset = offset;
		this.jitter = jitter;
	}

	public double getPeriod() {
		return period;
	}

	public double getOffset() {
		return offset;
	}

	public double getJitter() {
		return jitter;
	}
}
