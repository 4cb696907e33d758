/*
 * Implements Eclipse's IStartup early-startup hook with an empty callback that does nothing when
 * invoked.
 */
package com.sellaro.aperf;

import org.eclipse.ui.IStartup;

public class Startup implements IStartup {

	@Override
	public void earlyStartup() {
	}
}
