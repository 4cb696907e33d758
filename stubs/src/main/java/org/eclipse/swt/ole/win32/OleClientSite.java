/* Stand-in for Windows SWT's OleClientSite holding a spreadsheet document (Excel is Windows-only):
 * the sheet is a table of cells (row numbers, then columns A, B, ...), and a chart, once added, is a
 * group titled with the chart's title listing the settings the automation made. */
package org.eclipse.swt.ole.win32;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class OleClientSite extends Composite {
	final Table sheet;
	Group chart;
	final Map<String, String> settings = new LinkedHashMap<>();

	public OleClientSite(Composite parent, int style, File file) {
		super(parent, style);
		setLayout(new GridLayout());
		sheet = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		sheet.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sheet.setHeaderVisible(true);
		sheet.setLinesVisible(true);
		new TableColumn(sheet, SWT.RIGHT);
	}

	public int doVerb(int verb) {
		return 0;
	}

	public void deactivateInPlaceClient() {
	}

	/** Puts tab-separated lines into the sheet from cell A1 on. */
	void paste(String text) {
		sheet.removeAll();
		String[] lines = text.split("\n");
		for (int row = 0; row < lines.length; row++) {
			String[] cells = lines[row].split("\t");
			while (sheet.getColumnCount() <= cells.length)
				new TableColumn(sheet, SWT.NONE).setText(column(sheet.getColumnCount() - 2));
			TableItem item = new TableItem(sheet, SWT.NONE);
			item.setText(0, String.valueOf(row + 1));
			for (int i = 0; i < cells.length; i++)
				item.setText(i + 1, cells[i]);
		}
		for (TableColumn column : sheet.getColumns())
			column.pack();
	}

	static String column(int index) {
		return (index < 26 ? "" : column(index / 26 - 1)) + (char) ('A' + index % 26);
	}

	void addChart() {
		chart = new Group(this, SWT.NONE);
		chart.setLayout(new FillLayout());
		chart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		new Label(chart, SWT.WRAP);
		layout();
	}

	/** Keeps a chart setting and shows it; the "Text" of the chart title is the group's title. */
	void chart(String name, String value) {
		if (name.equals("Text"))
			chart.setText(value);
		else
			settings.put(name, value);
		((Label) chart.getChildren()[0]).setText(settings.toString());
		layout(true, true);
	}
}
