/*
 * Writes Loads.perf beside the project's result file and checks two consumers of it. First,
 * validation puts BusLoad markers on buses above 60 %, and MultiChartEditor shows them as page
 * icons. Second, APerfReportPrinter fills the bundled HTML template with one block per bus, ECU
 * and frame. Both tests get the same file from loads. MARKER, call and page come from
 * BatchAnalysisTest.
 */
package com.sellaro.aperf.tests;

import static com.sellaro.aperf.tests.BatchAnalysisTest.MARKER;
import static com.sellaro.aperf.tests.BatchAnalysisTest.call;
import static com.sellaro.aperf.tests.BatchAnalysisTest.page;
import static com.sellaro.aperf.tests.Workbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.giotto.simarchiauto.SystemDescription;
import com.sellaro.aperf.Activator;
import com.sellaro.aperf.core.APerfReportPrinter;
import com.sellaro.aperf.ui.editors.MultiChartEditor;
import com.sellaro.aperf.util.ModelAnalysis;
import com.sellaro.aperf.util.ResultDescription;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;

/** The bus load rules, the error icon of a bus page and the report template, on a result file made here. */
public class ResultRulesAndReportTest {

	/**
	 * Sections are separated by blank lines. %1$s and %2$s put in the cyclic and triggered pattern
	 * names, e.g. F3 reads cyclic 20/1 then triggered 5/50, and %% yields one literal percent sign
	 * after formatted.
	 */
	static IFile loads() throws Exception {
		IProject project = Workbench.example();
		IFile file = ModelAnalysis.eINSTANCE.getResultFile(project, null).getParent().getFile(new org.eclipse.core.runtime.Path("Loads.perf"));
		String c = SystemDescription.CYCLIC_PATTERN, t = SystemDescription.TRIGGERED_PATTERN;
		String text = """
				SDBus;Name;Speed
				SDBus;/T/High;500
				SDBus;/T/Mid;500
				SDBus;/T/Sixty;500

				Ecus;Name
				Ecus;/T/E1
				Ecus;/T/E2

				Frames;Name;Id;Source Ecu;SDBus;Dlc;FramePattern
				Frames;/T/F1;1;/T/E1;/T/High;8;%1$s;10;0
				Frames;/T/F2;2;/T/E2;/T/High;4;%2$s;5;20
				Frames;/T/F3;3;/T/E1;/T/Mid;2;%1$s;20;1;%2$s;5;50

				SDFrame Id;Min;Avg;Max;#Count;SDBus;Bustime;Totalbustime
				1;0.2;0.3;0.4;10;/T/High;0.25;2.5

				Bus;Occupation;#Frames;#Arbitration
				/T/High;75%%;10;1
				/T/Mid;65%%;0;0
				/T/Sixty;60%%;0;0

				Bus Interface;Max Size
				/T/E1//T/High;3
				/T/E1//T/Mid;1

				""".formatted(c, t);
		// The file is created only when missing, so whichever test runs first writes it and the
		// other reuses it unchanged.
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		}
		return file;
	}

	@Test
	public void busLoadsAboveSixtyAreMarkedAndShowTheErrorIcon() throws Exception {
		IFile file = loads();
		ModelAnalysis.eINSTANCE.validate(file);
		// Validated again by the host's command on the Project Explorer's selection: markers replaced.
		ui(() -> {
			IViewPart explorer = page().showView(IPageLayout.ID_PROJECT_EXPLORER);
			((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(file));
			explorer.getSite().getService(IHandlerService.class).executeCommand("com.geensys.ab.common.validation.validate", null);
		});
		// DEPTH_ZERO and false for subtypes: only MARKER markers on the file itself are read.
		IMarker[] markers = file.findMarkers(MARKER, false, IResource.DEPTH_ZERO);
		Map<String, Integer> severities = new TreeMap<String, Integer>();
		for (IMarker marker : markers) {
			assertEquals("BusLoad", marker.getAttribute("Kind"));
			severities.put((String) marker.getAttribute(IMarker.LOCATION), (Integer) marker.getAttribute(IMarker.SEVERITY));
		}
		// Loads of 75 % and 65 % give an error and a warning; /T/Sixty at exactly 60 % gets no
		// marker.
		assertEquals(Map.of("/T/High", IMarker.SEVERITY_ERROR, "/T/Mid", IMarker.SEVERITY_WARNING), severities);
		// Equal sizes show one marker per bus after validating twice; the command replaced the
		// first markers rather than adding to them.
		assertEquals(severities.size(), markers.length);

		MultiChartEditor editor = ui(() -> (MultiChartEditor) IDE.openEditor(page(), file));
		Workbench.settle();
		ui(() -> {
			assertEquals(4, call(editor, "getPageCount"));
			// Pages in file order: every bus with a BusLoad marker (error or warning) gets the error icon.
			for (int page = 1; page < 3; page++) {
				assertNotNull(call(editor, "getPageImage", page));
			}
			// Page 3, the /T/Sixty bus, has no marker and so no image.
			assertNull(call(editor, "getPageImage", 3));
			// Editors close without saving so no editor stays open for later tests.
			page().closeAllEditors(false);
		});
	}

	@Test
	public void reportTemplatePrintsEachBlockPerItem() throws Exception {
		IFile file = loads();
		StringWriter out = new StringWriter();
		APerfReportPrinter printer = new APerfReportPrinter(file.getProject(), out, new ResultDescription(file));
		printer.readTemplate(Activator.getDefault().getBundle(), "/templates/aperfReport/APerfReport.html");
		printer.printTemplate();
		printer.close();
		// Splitting on "<h2>" gives the text before the first heading at index 0, then one section
		// per heading.
		String[] sections = out.toString().split("<h2>");
		assertTrue(sections[0].contains(file.getProject().getName()));
		// Parts minus one counts the links: three physicalchannel links, one per bus.
		assertEquals(3, sections[1].split("href=\"physicalchannel:/").length - 1);
		assertTrue(sections[1].contains("<a href=\"physicalchannel://T/High\">T/High</a></td><td>500</td><td>10</td><td>1</td>"));
		// Two parts mean the E1 cell spanning two rows appears exactly once, over its /T/High and
		// /T/Mid interfaces.
		assertEquals(2, sections[2].split("rowspan=\"2\"><a href=\"ecu://T/E1\">E1</a>").length);
		assertTrue(sections[2].contains("<td>T/High</td><td>3</td>"));
		assertTrue(sections[2].contains("<td>T/Mid</td><td>1</td>"));
		// E2 has no Bus Interface line, so it is not listed.
		assertFalse(sections[2].contains("E2"));
		assertTrue(sections[3].contains(">F1<") && !sections[3].contains(">F2<") && !sections[3].contains(">F3<"));
		// F1's row: period 10.0, offset 0.0, count 10, bus time 0.25, total bus time 2.5.
		assertTrue(sections[3].contains("<td>10.0</td><td>0.0</td><td>10</td><td>0.25</td><td>2.5</td>"));
		assertTrue(sections[4].contains(">F2<") && !sections[4].contains(">F1<") && !sections[4].contains(">F3<"));
		assertTrue(sections[5].contains(">F3<") && !sections[5].contains(">F1<") && !sections[5].contains(">F2<"));
		// F3's patterns in order: cyclic 20.0/1.0, then triggered 5.0/50.0.
		assertTrue(sections[5].contains("<td>20.0</td><td>1.0</td><td>5.0</td><td>50.0</td>"));
	}
}
