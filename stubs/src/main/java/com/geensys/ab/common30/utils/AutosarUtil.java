/* Stand-in for the tool layer's AutosarUtil: iteration over AUTOSAR model contents. */
package com.geensys.ab.common30.utils;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;

public class AutosarUtil {
	/** The objects of the contents that are instances of the class, in the contents' order. */
	public static <T> TreeIterator<T> instanceIterator(final TreeIterator<EObject> contents, final Class<T> clazz) {
		return new TreeIterator<T>() {
			private T next = advance();

			private T advance() {
				while (contents.hasNext()) {
					EObject o = contents.next();
					if (clazz.isInstance(o))
						return clazz.cast(o);
				}
				return null;
			}

			public boolean hasNext() {
				return next != null;
			}

			public T next() {
				T result = next;
				next = advance();
				return result;
			}

			public void prune() {
				contents.prune();
			}
		};
	}
}
