/* Stand-in for the embedded system kernel model's ECU: a named ECU with its communication period (ms).
 * ECUs are equal by name. */
package embedded.system.kernel.m2;

public class ECU {
	private final String name;
	private final double comPeriod;

	public ECU(String name, double comPeriod) {
		this.name = name;
		this.comPeriod = comPeriod;
	}

	public String getName() {
		return name;
	}

	public double getComPeriod() {
		return comPeriod;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ECU e && name.equals(e.name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
