/* Stand-in for Windows SWT's OleFrame: the composite that holds an embedded document's client site,
 * wanting the size it was given. */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class OleFrame extends Composite {

	public OleFrame(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		return getSize();
	}
}
