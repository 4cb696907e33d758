/* Stand-in for the validation host's "Validate" command on the selected resources. */
package com.geensys.ab.common.validation;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.ui.handlers.HandlerUtil;

public class ValidateHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		for (Object element : HandlerUtil.getCurrentStructuredSelection(event)) {
			IResource resource = Adapters.adapt(element, IResource.class);
			ABDiagnostician diagnostician = new ABDiagnostician();
			ABDiagnosticRoot root = diagnostician.validate(resource);
			ABDiagnostician.clearAllMarkers(resource);
			root.createMarkers();
			diagnostician.dispose();
		}
		return null;
	}
}
