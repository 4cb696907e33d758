/* Stand-in for the scripting host's trace: print streams on its console in the Console view
   (errors in red). */
package com.geensys.ecl.pluglet.scripting.script;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class Trace {

	private static Trace instance;

	private final MessageConsole console = new MessageConsole("Script trace", null);

	private Trace() {
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
	}

	public static synchronized Trace getInstance() {
		if (instance == null) {
			instance = new Trace();
		}
		return instance;
	}

	public PrintStream newConsolePrintStream() {
		return new PrintStream(console.newMessageStream(), true, StandardCharsets.UTF_8);
	}

	public PrintStream newConsoleErrorPrintStream() {
		MessageConsoleStream stream = console.newMessageStream();
		Display display = Display.getDefault();
		display.asyncExec(() -> stream.setColor(display.getSystemColor(SWT.COLOR_RED)));
		return new PrintStream(stream, true, StandardCharsets.UTF_8);
	}
}
