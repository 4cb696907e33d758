/* Stand-in for Windows SWT's OleAutomation on a spreadsheet document: the workbook of a client site
 * and the objects reached from it (sheet, range, charts, chart, chart title, series), answering the
 * names that the results' chart is made with. Dispatch ids index one table of names. */
package org.eclipse.swt.ole.win32;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

public class OleAutomation {
	static final List<String> NAMES = new ArrayList<>();
	final OleClientSite site;
	final String type;
	final String address;

	public OleAutomation(OleClientSite clientSite) {
		this(clientSite, "Workbook", null);
	}

	OleAutomation(OleClientSite site, String type, String address) {
		this.site = site;
		this.type = type;
		this.address = address;
	}

	/**
	 * Unlike SWT, whose ids come from the object's own dispatch interface and which returns null
	 * for names it does not support, this stub gives every name an id, an index into one table
	 * shared by all instances.
	 */
	public int[] getIDsOfNames(String[] names) {
		int[] ids = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			if (!NAMES.contains(names[i]))
				NAMES.add(names[i]);
			ids[i] = NAMES.indexOf(names[i]);
		}
		return ids;
	}

	public Variant getProperty(int dispIdMember) {
		return getProperty(dispIdMember, new Variant[0]);
	}

	public Variant getProperty(int dispIdMember, Variant[] rgvarg) {
		return switch (type + "." + NAMES.get(dispIdMember)) {
			case "Workbook.ActiveSheet" -> object("Sheet", null);
			case "Workbook.Charts" -> object("Charts", null);
			case "Workbook.ActiveChart" -> object("Chart", null);
			case "Sheet.Range" -> object("Range", rgvarg[0].getString());
			case "Chart.ChartTitle" -> object("ChartTitle", null);
			default -> null;
		};
	}

	public boolean setProperty(int dispIdMember, Variant[] rgvarg) {
		String name = NAMES.get(dispIdMember);
		switch (type + "." + name) {
			case "Chart.ChartType", "Chart.ChartStyle", "ChartTitle.Text" -> site.chart(name, rgvarg[0].getString());
			case "Series.XValues" -> site.chart(name, rgvarg[0].getAutomation().address);
			default -> {
				return false;
			}
		}
		return true;
	}

	public Variant invoke(int dispIdMember) {
		return invoke(dispIdMember, new Variant[0]);
	}

	public Variant invoke(int dispIdMember, Variant[] rgvarg) {
		String name = NAMES.get(dispIdMember);
		switch (type + "." + name) {
			case "Sheet.Paste" -> {
				try {
					site.paste((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
				} catch (Exception e) {
					return null;
				}
			}
			case "Charts.Add" -> site.addChart();
			case "Chart.SeriesCollection" -> {
				return object("Series", rgvarg[0].getString());
			}
			case "Chart.SetSourceData" -> site.chart(name, rgvarg[0].getAutomation().address);
			case "Chart.Location" -> site.chart(name, rgvarg[0].getString() + " " + rgvarg[1].getString());
			case "Chart.ApplyLayout" -> site.chart(name, rgvarg[0].getString());
			case "Chart.ClearToMatchStyle" -> {
			}
			default -> {
				return null;
			}
		}
		return new Variant();
	}

	private Variant object(String type, String address) {
		return new Variant(new OleAutomation(site, type, address));
	}

	/**
	 * Does nothing here; SWT's dispose releases the dispatch interface.
	 */
	public void dispose() {
	}
}
