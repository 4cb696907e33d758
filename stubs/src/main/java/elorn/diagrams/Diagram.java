/* Stand-in for the second diagram kit's diagram: the same as the first kit's. */
package elorn.diagrams;

public abstract class Diagram extends com.geensys.swt.diagrams.Diagram {
}
