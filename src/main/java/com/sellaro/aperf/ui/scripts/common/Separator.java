package com.sellaro.aperf.ui.scripts.common;

import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;

/**
 * This Separator is used to define where is the left limit of iScript menu of
 * ASim
 * 
 * 
 */
public class Separator implements IActionScript {

    /*
     * (non-Javadoc)
     * 
     * @see com.geensys.ecl.pluglet.scripting.iscript.IActionScript#initialize(com.geensys.ecl.pluglet.scripting.context.ActionScriptContext)
     */
    public void initialize(ActionScriptContext sc) {
        // The label puts this entry under "ASim" in the menu. Only the label is set; no image.
        sc.setLabel("ASim/---SeparationLabel---");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.geensys.ecl.pluglet.scripting.iscript.IActionScript#release(com.geensys.ecl.pluglet.scripting.context.ActionScriptContext)
     */
    public void release(ActionScriptContext sc) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.geensys.ecl.pluglet.scripting.iscript.IActionScript#isActivable(com.geensys.ecl.pluglet.scripting.context.ActionScriptContext)
     */
    public boolean isActivable(ActionScriptContext sc) {
        // Always enabled, and run does nothing but return true, so choosing the entry has no
        // effect.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.geensys.ecl.pluglet.scripting.iscript.IActionScript#run(com.geensys.ecl.pluglet.scripting.context.ActionScriptContext)
     */
    public boolean run(ActionScriptContext sc) {
        return true;
    }

}
