/* Stand-in for the diagram kit's action, the same as the other kit's (elorn.actions.Action). */
package com.geensys.swt.actions;

import org.eclipse.swt.graphics.Image;

public interface Action extends elorn.actions.Action {

	class Stub extends elorn.actions.Action.Stub implements Action {
		public Stub(String label) {
			super(label);
		}

		public Stub(String label, Image image) {
			super(label, image);
		}
	}
}
