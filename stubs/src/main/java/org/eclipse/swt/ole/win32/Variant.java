package org.eclipse.swt.ole.win32;

/* Stand-in for Windows SWT's Variant: a value or an automation object passed to and from OleAutomation. */
public final class Variant {
	final Object value;

	public Variant() {
		value = null;
	}

	public Variant(int val) {
		value = val;
	}

	public Variant(boolean val) {
		value = val;
	}

	public Variant(String string) {
		value = string;
	}

	public Variant(OleAutomation automation) {
		value = automation;
	}

	public OleAutomation getAutomation() {
		return (OleAutomation) value;
	}

	public String getString() {
		return String.valueOf(value);
	}

	public void dispose() {
	}
}
