/* Stand-in for the embedded system kernel model's Function: a named software function. */
package embedded.system.kernel.m2;

public class Function {
	private final String name;

	public Function(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
