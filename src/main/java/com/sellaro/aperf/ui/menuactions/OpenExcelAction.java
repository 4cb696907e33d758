/*
 * Action on a selected workspace file that passes the file's file-system path to ExcelViewManager.
 */
package com.sellaro.aperf.ui.menuactions;

import com.sellaro.aperf.core.ExcelViewManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The Class OpenExcelAction: shows the results of the selected .perf file in Excel.
 */
public class OpenExcelAction implements IObjectActionDelegate {

	/** The selected result file. */
	private IFile file;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void run(IAction action) {
		// file is whatever selectionChanged stored last. It stays null if no structured selection
		// was ever seen.
		new ExcelViewManager(file.getLocation().toString()).openExcel();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// The cast assumes the first selected element is an IFile. A selection that is not
		// structured keeps the earlier file.
		if (selection instanceof IStructuredSelection)
			file = (IFile) ((IStructuredSelection) selection).getFirstElement();
	}
}
