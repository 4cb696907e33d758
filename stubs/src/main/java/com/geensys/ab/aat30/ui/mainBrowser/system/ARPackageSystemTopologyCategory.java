/* Stand-in for the host's item provider of a package's "Topology" node in the system view. */
package com.geensys.ab.aat30.ui.mainBrowser.system;

public class ARPackageSystemTopologyCategory {
	public static final ARPackageSystemTopologyCategory INSTANCE = new ARPackageSystemTopologyCategory();
}
