/*
 * Boots an OSGi framework with EclipseStarter on a background thread, waits until the
 * com.sellaro.aperf bundle is resolved, and loads a Runner class through that bundle as a string
 * function. That function takes commands: "list" returns newline-separated test ids, a test id
 * runs that test, and "close" ends the session after all tests.
 */
package com.sellaro.aperf.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.osgi.framework.Bundle;

import com.sellaro.aperf.host.Launcher;

/**
 * Starts the Eclipse IDE workbench in this JVM with the plugin, the stand-ins and the test fragment,
 * then runs each JUnit test of the fragment inside it (property aperf.tests: a class name filter).
 */
class InWorkbenchTest {

	/**
	 * Daemon thread, so it cannot keep the JVM alive if the framework never returns.
	 */
	private static Thread workbench;

	/**
	 * Static so that shutdown can reach the runner built in the factory.
	 */
	private static Function<String, String> runner;

	@TestFactory
	Stream<DynamicTest> inWorkbench() throws Exception {
		File bundles = new File(System.getProperty("aperf.bundles"));
		File workspace = new File(System.getProperty("aperf.workspace"));
		Map<String, String> props = Launcher.configuration(bundles, new File(workspace.getParentFile(), "config"),
				List.of(new File(System.getProperty("aperf.fragment"))));
		EclipseStarter.setInitialProperties(props);
		String[] args = { "-clean", "-consoleLog", "-data", workspace.getAbsolutePath() };
		workbench = new Thread(() -> {
			try {
				EclipseStarter.run(args, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "workbench");
		workbench.setDaemon(true);
		workbench.start();
		while (!EclipseStarter.isRunning()) {
			Thread.sleep(100);
		}
		Bundle plugin = null;
		// Polls until the bundle reaches at least RESOLVED, since loadClass needs it resolved.
		while (plugin == null) {
			for (Bundle b : EclipseStarter.getSystemBundleContext().getBundles()) {
				if (b.getSymbolicName().equals("com.sellaro.aperf") && b.getState() >= Bundle.RESOLVED) plugin = b;
			}
			Thread.sleep(100);
		}
		@SuppressWarnings("unchecked")
		Function<String, String> loaded = (Function<String, String>) plugin.loadClass("com.sellaro.aperf.tests.Runner")
				.getDeclaredConstructor().newInstance();
		runner = loaded;
		String filter = System.getProperty("aperf.tests", "");
		List<DynamicTest> tests = new ArrayList<>();
		for (String test : runner.apply("list").split("\n")) {
			// For the id "a.b.FooTest#bar" the class part is "FooTest", so the filter
			// "FooTest,BarTest" keeps it and the test is shown as "FooTest.bar".
			if (!test.isEmpty() && (filter.isEmpty() || filter.contains(test.substring(test.lastIndexOf('.') + 1, test.indexOf('#'))))) {
				tests.add(DynamicTest.dynamicTest(test.substring(test.lastIndexOf('.') + 1).replace('#', '.'), () -> {
					// A null result means the test passed; any other string is the failure
					// message.
					String failure = runner.apply(test);
					if (failure != null) fail(failure);
				}));
			}
		}
		return tests.stream();
	}

	@AfterAll
	static void shutdown() throws Exception {
		if (runner != null) {
			runner.apply("close");
			// Waits at most 60 seconds for the framework thread to end after "close".
			workbench.join(60000);
		}
	}
}
