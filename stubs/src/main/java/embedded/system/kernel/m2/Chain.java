/* Stand-in for the embedded system kernel model's Chain: an event chain through triggable items, with its
 * deadline (ms). */
package embedded.system.kernel.m2;

import java.util.List;

public class Chain {
	private final String name;
	private final List<Triggable> items;
	private final double deadline;

	public Chain(String name, List<Triggable> items, double deadline) {
		this.name = name;
		this.items = items;
		this.deadline = deadline;
	}

	public String getName() {
		return name;
	}

	public List<Triggable> getItems() {
		return items;
	}

	public double getDeadline() {
		return deadline;
	}
}
