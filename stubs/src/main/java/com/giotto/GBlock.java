/* Stand-in for the simulator's block: a named element with a current value, recorded on demand. */
package com.giotto;

import com.giotto.views.Signal;

public class GBlock extends GObject {
	/** Current value, null when none. */
	public Object value;
	/** Set by record: every later change of value is added to it. */
	public Signal trace;

	public GBlock(String name) {
		super(name);
	}

	public void set(double time, Object value) {
		this.value = value;
		if (trace != null) trace.add(time, new double[] { value instanceof Number ? ((Number) value).doubleValue() : 0 });
	}
}
