package com.sellaro.aperf.tests;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class PluginTest {

	@Test
	public void pluginStartsAndOpensPerfFiles() throws Exception {
		Bundle bundle = Platform.getBundle("com.sellaro.aperf");
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals("com.sellaro.aperf.ui.editors.MultiChartEditor",
				PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor("TopologyStats.perf").getId());
	}
}
