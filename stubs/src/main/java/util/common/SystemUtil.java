/* Stand-in for the tool layer's UI helper: an information dialog on the workbench's display. */
package util.common;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class SystemUtil {

	public static final SystemUtil eINSTANCE = new SystemUtil();

	public void openInformationDialog(String title, String message) {
		Display display = Display.getDefault();
		display.syncExec(() -> MessageDialog.openInformation(display.getActiveShell(), title, message));
	}
}
