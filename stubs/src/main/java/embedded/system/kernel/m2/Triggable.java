/* Stand-in for the embedded system kernel model's Triggable: a named item run by a trigger (frame, signal,
 * function call), the links of an event chain. */
package embedded.system.kernel.m2;

public abstract class Triggable {
	private final String name;
	private final Trigger trigger;

	protected Triggable(String name, Trigger trigger) {
		this.name = name;
		this.trigger = trigger;
	}

	public String getName() {
		return name;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	/** Period of a cyclic trigger in ms, 0 for other triggers. */
	double period() {
		return trigger instanceof CyclicTrigger c ? c.getPeriod() : 0;
	}
}
