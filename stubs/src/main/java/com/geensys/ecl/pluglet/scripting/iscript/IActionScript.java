/* Stand-in for the scripting host's action script: an entry of the system view's context menu. */
package com.geensys.ecl.pluglet.scripting.iscript;

import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;

public interface IActionScript {

	/** Called once when the host loads the script: sets its label path and image. */
	void initialize(ActionScriptContext sc);

	/** Called each time the menu shows, for the current selection: enables the entry. */
	boolean isActivable(ActionScriptContext sc);

	/** Called when the entry is chosen. */
	boolean run(ActionScriptContext sc);

	void release(ActionScriptContext sc);
}
