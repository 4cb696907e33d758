package embedded.system.kernel.m2;

/* Stand-in for the ESK kernel model's Signal: a triggered signal, a possible link of a chain. */
public class Signal extends Triggable {

	public Signal(String name, Trigger trigger) {
		super(name, trigger);
	}

	public double getCycle() {
		return period();
	}
}
