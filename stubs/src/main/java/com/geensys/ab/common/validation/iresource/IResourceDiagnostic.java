/* Stand-in for the validation host's resource diagnostic: a message on a resource at the level its
   rule context has when it is made; chainup adds it to the context's findings, createMarker writes it
   as a validation problem marker with the extra attributes a subclass adds. */
package com.geensys.ab.common.validation.iresource;

import com.geensys.ab.common.validation.ABDiagnosticRoot;
import com.geensys.ecl.pluglet.scripting.context.RuleScriptContext;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class IResourceDiagnostic {

	private final IResource resource;
	private final String message;
	private final RuleScriptContext context;
	private final int severity;

	public IResourceDiagnostic(Object resource, String message, RuleScriptContext sc) {
		this.resource = (IResource) resource;
		this.message = message;
		this.context = sc;
		this.severity = sc.getLevel() <= 2 ? IMarker.SEVERITY_ERROR
				: sc.getLevel() == 3 ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_INFO;
	}

	public void chainup() {
		context.getDiagnostics().add(this);
	}

	/** Attributes of the marker beyond severity and message. */
	protected void addExtraMarkerAttributes(IMarker mark, Map<Object, Object> attrs) throws CoreException {
	}

	public void createMarker() throws CoreException {
		IMarker marker = resource.createMarker(ABDiagnosticRoot.MARKER_TYPE);
		Map<Object, Object> attrs = new HashMap<Object, Object>();
		attrs.put(IMarker.SEVERITY, severity);
		attrs.put(IMarker.MESSAGE, message);
		addExtraMarkerAttributes(marker, attrs);
		for (Map.Entry<Object, Object> attr : attrs.entrySet()) {
			marker.setAttribute(String.valueOf(attr.getKey()), attr.getValue());
		}
	}
}
