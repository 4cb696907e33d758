/* Stand-in for the tool layer's log helper: an error in the plug-in's log. */
package com.geensys.ab.common;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class PlatformLogUtil {

	public static void logAsError(Plugin plugin, Throwable e) {
		plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), String.valueOf(e.getMessage()), e));
	}
}
