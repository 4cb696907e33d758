/* Stand-in for the scripting host's rule script: a validation rule run on a resource. */
package com.geensys.ecl.pluglet.scripting.iscript;

import com.geensys.ecl.pluglet.scripting.context.RuleScriptContext;

public interface IRuleScript {

	void initialize(RuleScriptContext sc);

	/** Whether the rule applies to the context's selection. */
	boolean isActivable(RuleScriptContext sc);

	/** Checks the selection; a non-null message is reported as a diagnostic at the context's level. */
	String check(RuleScriptContext sc);

	void release(RuleScriptContext sc);
}
