/* Stand-in for the host's tree node that shows a model value through an item provider. */
package com.geensys.emf.extras.treeviewer;

import java.util.Objects;

public class ContextItemProvider {
	private final Object javaItemProvider;

	private final Object value;

	public ContextItemProvider(Object javaItemProvider, Object value) {
		this.javaItemProvider = javaItemProvider;
		this.value = value;
	}

	public Object getJavaItemProvider() {
		return javaItemProvider;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContextItemProvider && javaItemProvider.equals(((ContextItemProvider) o).javaItemProvider)
				&& value.equals(((ContextItemProvider) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(javaItemProvider, value);
	}
}
