package org.eclipse.swt.ole.win32;

/* Stand-in for Windows SWT's OLE constants: the verb that shows an embedded document. */
public class OLE {
	public static final int OLEIVERB_SHOW = -1;
}
