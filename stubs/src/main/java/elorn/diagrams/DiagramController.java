/* Stand-in for the second diagram kit's controller: the first kit's, its selection typed with this
   kit's elements (a view of this kit holds only them). */
package elorn.diagrams;

import java.util.List;

import org.eclipse.swt.widgets.Control;

public class DiagramController extends com.geensys.swt.diagrams.DiagramController {

	public DiagramController(Diagram diagram, int destinationKind, float scale, Control control) {
		super(diagram, destinationKind, scale, control);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Element> getSelectedElements() {
		return (List<Element>) super.getSelectedElements();
	}
}
