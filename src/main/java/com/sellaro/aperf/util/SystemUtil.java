package com.sellaro.aperf.util;

import com.geensys.ecl.pluglet.scripting.script.Trace;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class to print messages to the console.
 */
public class SystemUtil {
	
	/** Print stream to the console */
	public static PrintStream out = Trace.getInstance().newConsolePrintStream();
	
	/** Print stream to the error console */
	public static PrintStream err = Trace.getInstance().newConsoleErrorPrintStream();

	/**
	 * print the message without "\n"
	 * 
	 * @param text : the message to print
	 */
	public static void print (String text) {
		// Warnings below also go to the normal stream, and only errors use err.
		out.print(text);
	}
	
	/**
	 * print the message as warning without "\n"
	 * 
	 * @param text : the message to print
	 */
	public static void printWarning (String text) {
		text = "WARNING: " + text;
		out.print(text);
	}
	
	/**
	 * print the message as error without "\n"
	 * 
	 * @param text : the message to print
	 */
	public static void printError (String text) {
		text = "ERROR: " + text;
		err.print(text);
	}
	
	/**
	 * print the message with "\n"
	 * 
	 * @param text : the message to print
	 */
	public static void println (String text) {
		out.println(text);
	}
	
	/**
	 * print the message as warning with "\n"
	 * 
	 * @param text : the message to print
	 */
	public static void printlnWarning (String text) {
		text = "WARNING: " + text;
		out.println(text);
	}
	
	/**
	 * print the message as error with "\n"
	 * 
	 * @param text : the message to print
	 */
	public static void printlnError (String text) {
		text = "ERROR: " + text;
		err.println(text);
	}
	
	/**
	 * Returns the current date and time as text
	 */
	public static String printCurrentDateTime () {
		// A new formatter is made on each call because SimpleDateFormat must not be shared between
		// threads. The output uses two-digit month, day and year, then a 24-hour time.
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy - HH:mm:ss");
		Date currentDate = new Date();
		return dateFormat.format(currentDate);
	}
}
