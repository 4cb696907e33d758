/*
 * Shows a result file in an embedded Excel window with a chart. openExcel reads the file, turns
 * semicolons into tabs and puts the text on the system clipboard. It then creates a Result.csv in
 * the same directory, opens an ExcelWindow on it, blocks until the window closes, and deletes the
 * file. format pastes the clipboard into the active sheet and charts rows sized by the frame
 * count. It relies on the ResultDescription that openExcel set. The stream helpers report failure
 * as null or -1 instead of throwing.
 */
package com.sellaro.aperf.core;

import com.sellaro.aperf.util.ResultDescription;
import com.sellaro.aperf.util.excel.ExcelOle;
import com.sellaro.aperf.util.excel.ExcelWindow;
import com.sellaro.aperf.util.excel.IExcelEditor;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.eclipse.swt.ole.win32.OleAutomation;

public class ExcelViewManager implements IExcelEditor {
	private ExcelWindow excelView;
	private String fileName;
	private ResultDescription resultDescription;

	public ExcelViewManager(String filename) {
		this.fileName = filename;
	}

	public void openExcel() {
		this.resultDescription = new ResultDescription(fileName);
		String buf = this.resultDescription.getFileContent();
		// Tabs make the paste split each line into spreadsheet columns.
		buf = buf.replace(';', '\t');
		StringSelection stringSelection = new StringSelection(buf);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, null);
		
		File ff;
		try {
			// A name without '/' makes substring throw. The catch below prints the error and
			// returns without opening a window.
			String tempFile = this.fileName.substring(0, (fileName.lastIndexOf('/')));
			tempFile = tempFile + "/Result.csv";

			ff = new File(tempFile);
			// createNewFile leaves an existing file untouched and only returns false.
			ff.createNewFile();

		} catch (Exception e) {
			System.out.println("Exception=" + e);
			return;
		}

		String fileName = ff.getAbsolutePath();
		excelView = new ExcelWindow(this, fileName);
		// Blocking keeps the delete below from running until the window is closed.
		excelView.setBlockOnOpen(true);
		excelView.open();
		
		excelView.dispose();

		ff.delete();
	}

	public void format(ExcelWindow v) {
		int nbFrame = this.resultDescription.findNbFrame();
		OleAutomation automation = new OleAutomation(v.clientSite);
		ExcelOle excelOle = new ExcelOle();
		ExcelOle.Excel x = excelOle.new Excel(automation);
		ExcelOle.Worksheet w = x.activeSheet();
		ExcelOle.Chart chart = x.activeChart();
		chart.chartType(51);
		// Row 1 is the header, so with 3 frames the source is A1:D4 and the x values are A2:A4.
		chart.setSourceData(w, "A1:D" + (nbFrame + 1));
		chart.xValues(w, "A2:A" + (nbFrame + 1));
		w.paste();
		chart.location();
		chart.chartStyle(3);
		chart.applyLayout(1);
		chart.title("APerf - Delay of transmission by frame Id (ms)");
		x.dispose();
	}

	public void update(ExcelWindow v) {
	}

	public OutputStream fopenw(final String fileName) {
		try {
			File f = new File(fileName);
			OutputStream o = new BufferedOutputStream(new FileOutputStream(f));
			return o;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns 0 on success and -1 on failure.
	 */
	public int fwrite(OutputStream o, String text) {
		// getBytes uses the platform default charset.
		byte[] b = text.getBytes();
		try {
			o.write(b);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public void fclose(OutputStream o) {
		try {
			o.close();
		} catch (Exception e) {
		}
	}

}
