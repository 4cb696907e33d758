/* Stand-in for the embedded system kernel model's CyclicTrigger: a period and an offset, in ms (the
 * jitter its callers give is not simulated). */
package embedded.system.kernel.m2;

public class CyclicTrigger extends Trigger {
	private final double period, offset;

	public CyclicTrigger(double period, double offset, double jitter) {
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
