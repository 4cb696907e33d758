/* Stand-in for the scripting host's action script context: the script's label path ("APerf/Batch"),
   its image, and the selection the host sets before isActivable and run. */
package com.geensys.ecl.pluglet.scripting.context;

import com.geensys.emf.extras.treeviewer.ContextItemProvider;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class ActionScriptContext {

	private String label;
	private ImageDescriptor imageDescriptor;
	private IStructuredSelection selection = StructuredSelection.EMPTY;
	private String selectionText;

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setImageDescriptor(ImageDescriptor imageDescriptor) {
		this.imageDescriptor = imageDescriptor;
	}

	public ImageDescriptor getImageDescriptor() {
		return imageDescriptor;
	}

	/** Set by the host: the view's selection and the label of the first selected tree item. */
	public void setSelection(IStructuredSelection selection, String selectionText) {
		this.selection = selection;
		this.selectionText = selectionText;
	}

	public IStructuredSelection getRawSelection() {
		return selection;
	}

	public String getSelectionText() {
		return selectionText;
	}

	/** The selected model object: an item provider's value, a selected EObject itself, else null. */
	public Object getSelection() {
		Object first = selection.getFirstElement();
		return first instanceof ContextItemProvider item ? item.getValue() : first instanceof EObject ? first : null;
	}

	public boolean selectionMatches(Class<?> type) {
		return type.isInstance(getSelection());
	}
}
