/* Stand-in for the diagram kit's editing context: what elements may ask while the user points at them. */
package com.geensys.swt.diagrams;

public interface EditingContext extends DisplayingContext {
	/** Shows the text as the tool tip of the diagram's control. */
	void showBalloon(String text);
}
