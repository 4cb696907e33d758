/* Stand-in for the simulator's named object. */
package com.giotto;

public class GObject {
	public final String name;

	public GObject(String name) {
		this.name = name;
	}
}
