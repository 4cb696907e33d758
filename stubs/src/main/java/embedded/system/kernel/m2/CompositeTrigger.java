/* Stand-in for the embedded system kernel model's CompositeTrigger: several triggers of one mixed frame. */
package embedded.system.kernel.m2;

import java.util.List;

public class CompositeTrigger extends Trigger {
	private final List<Trigger> triggers;

	public CompositeTrigger(List<Trigger> triggers) {
		this.triggers = triggers;
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}
}
