/* Stand-in for the embedded system kernel model's FunctionCall: a function mapped on an ECU, run by a cyclic
 * trigger, with its worst-case execution time (ms) and priority. */
package embedded.system.kernel.m2;

public class FunctionCall extends Triggable {
	private final ECU ecu;
	private final Function function;
	private final double wcet;
	private final int priority;

	public FunctionCall(String name, ECU ecu, Function function, double wcet, int priority, CyclicTrigger trigger) {
		super(name, trigger);
		this.ecu = ecu;
		this.function = function;
		this.wcet = wcet;
		this.priority = priority;
	}

	public double getCycle() {
		return period();
	}

	public ECU getEcu() {
		return ecu;
	}

	public Function getFunction() {
		return function;
	}

	public double getWcet() {
		return wcet;
	}

	public int getPriority() {
		return priority;
	}

	@Override
	public CyclicTrigger getTrigger() {
		return (CyclicTrigger) super.getTrigger();
	}
}
