/* Stand-in for the host's diagram editor input: the model object a diagram editor shows. */
package com.geensys.autosar.diagram.commons;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class ABDiagramEditorInput<T> implements IEditorInput {
	/** The context of the editor's undoable operations. */
	public IUndoContext undoContext;
	private final T model;
	private final String projectName;
	private final String name;

	public ABDiagramEditorInput(T model, String projectName, String name) {
		this.model = model;
		this.projectName = projectName;
		this.name = name;
	}

	public T getModel() {
		return model;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return name;
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return projectName + ": " + name;
	}

	public <A> A getAdapter(Class<A> adapter) {
		return null;
	}
}
