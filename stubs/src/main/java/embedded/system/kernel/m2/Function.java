package embedded.system.kernel.m2;

/* Stand-in for the ESK kernel model's Function: a named software function. */
public class Function {
	private final String name;

	public Function(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
