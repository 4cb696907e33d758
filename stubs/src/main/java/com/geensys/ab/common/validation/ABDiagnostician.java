/* Stand-in for the validation host's diagnostician: runs on a resource every rule script registered
   on com.geensys.ecl.pluglet.scripting.ruleScripts whose isActivable accepts it. */
package com.geensys.ab.common.validation;

import com.geensys.ab.common.validation.iresource.IResourceDiagnostic;
import com.geensys.ecl.pluglet.scripting.context.RuleScriptContext;
import com.geensys.ecl.pluglet.scripting.iscript.IRuleScript;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class ABDiagnostician {

	private final List<IRuleScript> rules = new ArrayList<IRuleScript>();

	public ABDiagnostician() {
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.geensys.ecl.pluglet.scripting.ruleScripts")) {
			try {
				rules.add((IRuleScript) element.createExecutableExtension("class"));
			} catch (CoreException e) {
				Platform.getLog(ABDiagnostician.class).log(e.getStatus());
			}
		}
	}

	/** A resource that does not exist has nothing to validate. */
	public ABDiagnosticRoot validate(IResource resource) {
		ABDiagnosticRoot root = new ABDiagnosticRoot();
		for (IRuleScript rule : resource.exists() ? rules : List.<IRuleScript>of()) {
			RuleScriptContext sc = new RuleScriptContext(resource);
			rule.initialize(sc);
			if (rule.isActivable(sc)) {
				String message = rule.check(sc);
				if (message != null) {
					// A returned message is the rule's failure: an error, whatever the level.
					sc.setLevel(2);
					new IResourceDiagnostic(resource, message, sc).chainup();
				}
			}
			rule.release(sc);
			root.diagnostics.addAll(sc.getDiagnostics());
		}
		return root;
	}

	public static void clearAllMarkers(IResource resource) {
		try {
			if (resource.exists()) {
				resource.deleteMarkers(ABDiagnosticRoot.MARKER_TYPE, true, IResource.DEPTH_ZERO);
			}
		} catch (CoreException e) {
			Platform.getLog(ABDiagnostician.class).log(e.getStatus());
		}
	}

	public void dispose() {
		rules.clear();
	}
}
