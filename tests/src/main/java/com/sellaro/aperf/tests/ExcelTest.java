/*
 * Tests that a .perf result opens in a spreadsheet window. One test writes RESULT into a new
 * folder and looks up the popup action registered for *.perf files. It runs that action on the UI
 * thread, waits for a shell titled "APerf", reads its table back as semicolon text and checks the
 * chart group, then closes the window. After that it checks that the Result.csv written beside the
 * input is gone. The other test checks that a bare file name opens no window. window and find
 * locate the shell and its descendant controls.
 */
package com.sellaro.aperf.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IObjectActionDelegate;
import org.junit.Test;

import com.sellaro.aperf.core.ExcelViewManager;

/** Results in Excel: the action on .perf files, the pasted sheet, the formatted chart. */
public class ExcelTest {

	/** Four frames, three with statistics: the chart covers the statistics rows only. */
	static final String RESULT = "SDBus;Name;Speed\nSDBus;CAN1;500000\n\nEcus;Name\nEcus;ECU1\n\n"
			+ "Frames;Name;Id;Source Ecu;SDBus;Dlc;FramePattern\nFrames;F1;1;ECU1;CAN1;8\nFrames;F2;2;ECU1;CAN1;8\n"
			+ "Frames;F3;3;ECU1;CAN1;8\nFrames;F4;4;ECU1;CAN1;8\n\n"
			+ "SDFrame Id;Min;Avg;Max;#Count;SDBus;Bustime;Totalbustime\n1;0,2;0,3;0,5;100;CAN1;0,2;0,2\n"
			+ "2;0,2;0,4;0,9;50;CAN1;0,2;0,2\n3;0,3;0,6;1,4;20;CAN1;0,3;0,3\n\n"
			+ "Bus;Occupation;#Frames;#Arbitration\nCAN1;12,5;170;4\n\nBus Interface;Max Size\nECU1/CAN1;2\n";

	@Test
	public void actionOnPerfFileShowsResultsInExcel() throws Exception {
		IFolder folder = Workbench.example().getFolder("excel");
		folder.create(true, true, null);
		IFile file = folder.getFile("Results.perf");
		file.create(new ByteArrayInputStream(RESULT.getBytes()), true, null);
		// The action is the first "action" child of the first popupMenus contribution whose
		// objectClass is IFile and whose nameFilter is "*.perf"; orElseThrow fails the test when
		// no such contribution is registered.
		IConfigurationElement action = Stream.of(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
				.filter(c -> "org.eclipse.core.resources.IFile".equals(c.getAttribute("objectClass")) && "*.perf".equals(c.getAttribute("nameFilter")))
				.findFirst().orElseThrow().getChildren("action")[0];
		IObjectActionDelegate delegate = (IObjectActionDelegate) action.createExecutableExtension("class");
		// The delegate learns the file through selectionChanged before run is called; null is
		// passed as the action proxy here and to run below.
		delegate.selectionChanged(null, new StructuredSelection(file));
		Throwable[] failure = new Throwable[1];
		CountDownLatch closed = new CountDownLatch(1);
		// run is posted with asyncExec so this thread can keep polling; the latch counts down only
		// once run has returned or thrown, and a throwable is kept in failure[0] for the asserts.
		Display.getDefault().asyncExec(() -> {
			try {
				delegate.run(null);
			} catch (Throwable t) {
				failure[0] = t;
			}
			closed.countDown();
		});
		File csv = folder.getLocation().append("Result.csv").toFile();
		StringBuilder sheet = new StringBuilder();
		try {
			Shell shell = null;
			// Polls up to 100 times at 100 ms, about 10 s, and stops early once the shell shows or
			// run has already failed.
			for (int i = 0; i < 100 && shell == null && failure[0] == null; i++) {
				Thread.sleep(100);
				shell = Workbench.ui(ExcelTest::window);
			}
			assertNull(failure[0]);
			assertNotNull(shell);
			assertTrue(csv.exists());
			Shell window = shell;
			Workbench.ui(() -> {
				Table table = find(window, Table.class);
				for (TableItem item : table.getItems())
					sheet.append(IntStream.range(1, table.getColumnCount()).mapToObj(item::getText).collect(Collectors.joining(";")).replaceAll(";+$", "")).append('\n');
				Group chart = find(window, Group.class);
				assertEquals("APerf - Delay of transmission by frame Id (ms)", chart.getText());
				// The label inside the chart group shows the chart settings as one map string;
				// A1:D4 spans four columns and a header plus three rows, the three frames with
				// statistics.
				assertEquals("{ChartType=51, SetSourceData=A1:D4, XValues=A2:A4, Location=2 Result, ChartStyle=3, ApplyLayout=1}",
						find(chart, Label.class).getText());
			});
		} finally {
			// Closing in finally keeps a failed assert from leaving the shell open for later
			// tests; the await on closed below then expects run to finish within 10 s.
			Workbench.ui(() -> {
				if (window() != null)
					window().close();
			});
		}
		assertEquals(RESULT, sheet.toString());
		assertTrue(closed.await(10, TimeUnit.SECONDS));
		assertNull(failure[0]);
		assertFalse(csv.exists());
	}

	/** A path without '/' leaves no folder for Result.csv: nothing opens. */
	@Test
	public void resultPathWithoutFolderOpensNothing() throws Exception {
		Workbench.ui(() -> new ExcelViewManager("Results.perf").openExcel());
		assertNull(Workbench.ui(ExcelTest::window));
	}

	/**
	 * Uses Display.getCurrent(), so callers go through Workbench.ui; gives the first shell titled
	 * "APerf" or null.
	 */
	static Shell window() {
		return Stream.of(Display.getCurrent().getShells()).filter(s -> "APerf".equals(s.getText())).findFirst().orElse(null);
	}

	/**
	 * Depth-first search: the control itself is tested first, then each Composite child in order;
	 * non-composites have no children, and null means no match anywhere below.
	 */
	static <T> T find(Control control, Class<T> type) {
		if (type.isInstance(control))
			return type.cast(control);
		for (Control child : control instanceof Composite c ? c.getChildren() : new Control[0]) {
			T found = find(child, type);
			if (found != null)
				return found;
		}
		return null;
	}
}
