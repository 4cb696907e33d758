/*
 * Smoke tests of the installed plug-in. The com.sellaro.aperf bundle must be ACTIVE, .perf files
 * must open in MultiChartEditor by default, and a startup extension must name
 * com.sellaro.aperf.Startup. Warning and error lines from SystemUtil must appear, prefixed, in the
 * "Script trace" console.
 */
package com.sellaro.aperf.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.MessageConsole;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.sellaro.aperf.util.SystemUtil;

public class PluginTest {

	@Test
	public void pluginStartsAndOpensPerfFiles() throws Exception {
		Bundle bundle = Platform.getBundle("com.sellaro.aperf");
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals("com.sellaro.aperf.ui.editors.MultiChartEditor",
				PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor("TopologyStats.perf").getId());
		assertTrue(Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup"))
				.anyMatch(startup -> "com.sellaro.aperf.Startup".equals(startup.getAttribute("class"))));
	}

	@Test
	public void messagesReachTheConsole() throws Exception {
		SystemUtil.printlnWarning("console check");
		SystemUtil.printlnError("console check");
		IDocument document = ((MessageConsole) Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
				.filter(console -> console.getName().equals("Script trace")).findFirst().get()).getDocument();
		// Console output can arrive later, so the document is polled up to 50 times, settling the
		// UI and sleeping 100 ms each time, until the error line, printed second, is there.
		for (int i = 0; i < 50 && !document.get().contains("ERROR: console check"); i++) {
			Workbench.settle();
			Thread.sleep(100);
		}
		assertTrue(document.get().contains("WARNING: console check\n"));
		assertTrue(document.get().contains("ERROR: console check\n"));
	}
}
