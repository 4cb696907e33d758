/*
 * Each command first waits, checking every 200 ms, until the workbench runs and has an active
 * window; the window is looked up through Workbench.ui. "list" scans this fragment for classes
 * ending in Test and collects their @Test methods, sorted. Any other command apart from "close" is
 * split at '#' and run through JUnitCore. Checked exceptions are rethrown wrapped in
 * RuntimeException.
 */
package com.sellaro.aperf.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Function;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;

/**
 * Entry of the Surefire side into the workbench: "list" gives the test methods of this fragment
 * (class#method, one a line), "class#method" runs one and gives null or its failures, "close"
 * closes the workbench.
 */
public class Runner implements Function<String, String> {

	public String apply(String command) {
		try {
			// getActiveWorkbenchWindow answers only on the UI thread, hence Workbench.ui.
			while (!PlatformUI.isWorkbenchRunning() || Workbench.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()) == null) {
				Thread.sleep(200);
			}
			if (command.equals("list")) {
				return list();
			}
			if (command.equals("close")) {
				Workbench.ui(() -> PlatformUI.getWorkbench().close());
				return null;
			}
			String[] test = command.split("#");
			// Request.method runs only the named method of the loaded class.
			Result result = new JUnitCore().run(Request.method(Class.forName(test[0]), test[1]));
			if (result.wasSuccessful()) return null;
			StringBuilder failures = new StringBuilder();
			for (Failure failure : result.getFailures()) {
				// Each failure contributes its full stack trace, one after another.
				failures.append(failure.getTrace()).append('\n');
			}
			return failures.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String list() throws ClassNotFoundException {
		Bundle fragment = Platform.getBundle("com.sellaro.aperf.tests");
		List<String> tests = new ArrayList<String>();
		// Recursive search from the bundle root; findEntries can give null when nothing matches,
		// so the loop checks for it.
		Enumeration<URL> entries = fragment.findEntries("/", "*Test.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			// "/com/sellaro/aperf/tests/ExcelTest.class" loses its leading '/' and the 6
			// characters of ".class", then '/' becomes '.'.
			Class<?> type = Class.forName(path.substring(1, path.length() - 6).replace('/', '.'));
			for (var method : type.getMethods()) {
				if (method.isAnnotationPresent(org.junit.Test.class)) tests.add(type.getName() + "#" + method.getName());
			}
		}
		// Natural order of "class#method" strings.
		tests.sort(null);
		return String.join("\n", tests);
	}
}
