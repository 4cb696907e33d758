/* Stand-in for the diagram kit's action: a label and an image shown as a tool item, run through the
   controller's ActionExecuter. The other kit's actions are built on it. */
package elorn.actions;

import org.eclipse.swt.graphics.Image;

public interface Action {

	String getLabel();

	Image getImage();

	/** 1: offered (its tool item enabled); any other value: its tool item is greyed. */
	int getVisibility();

	/** 0: run as it is; 1: run, then the diagram is rebuilt (see the views' executeAction). */
	int getExecutionModel();

	boolean hasStyle(int style);

	void run();

	class Stub implements Action {
		private final String label;
		private final Image image;
		private int style;

		public Stub(String label) {
			this(label, null);
		}

		public Stub(String label, Image image) {
			this.label = label;
			this.image = image;
		}

		public String getLabel() {
			return label;
		}

		public Image getImage() {
			return image;
		}

		public int getVisibility() {
			return 1;
		}

		public int getExecutionModel() {
			return 1;
		}

		public boolean hasStyle(int style) {
			return (this.style & style) != 0;
		}

		public void setStyle(int style) {
			this.style = style;
		}

		public void run() {
		}
	}
}
