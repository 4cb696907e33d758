/* Stand-in for the embedded system kernel model's Signal: a triggered signal, a possible link of a chain. */
package embedded.system.kernel.m2;

public class Signal extends Triggable {

	public Signal(String name, Trigger trigger) {
		super(name, trigger);
	}

	public double getCycle() {
		return period();
	}
}
