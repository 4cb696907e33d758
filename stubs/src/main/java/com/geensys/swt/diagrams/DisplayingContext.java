/* Stand-in for the diagram kit's displaying context: what elements may ask while they are measured or drawn. */
package com.geensys.swt.diagrams;

public interface DisplayingContext {
	/** The data stored under this key (DiagramController.setData), or null. */
	<T> T getData(Class<T> key);
}
