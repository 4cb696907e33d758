/* Stand-in for the second diagram kit's element: the same as the first kit's. */
package elorn.diagrams;

public interface Element extends com.geensys.swt.diagrams.Element {
}
