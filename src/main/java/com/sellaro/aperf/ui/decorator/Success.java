/*
 * Adds a bottom-left success icon to workspace resources that carry a certification mark. For each
 * element, decorate looks up validation problem markers placed directly on the resource. If any of
 * those markers has a CERTIFIED attribute, it loads the icon from this plugin's bundle and
 * overlays it. The listener methods and dispose do nothing, so the decorator keeps no state beyond
 * the last descriptor and quadrant it used.
 */
package com.sellaro.aperf.ui.decorator;

import com.sellaro.aperf.Activator;

import java.net.URL;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.osgi.framework.Bundle;

public class Success implements ILightweightLabelDecorator {

	public static final String TOP_RIGHT = "TOP_RIGHT";
	public static final String TOP_LEFT = "TOP_LEFT";
	public static final String BOTTOM_RIGHT = "BOTTOM_RIGHT";
	public static final String BOTTOM_LEFT = "BOTTOM_LEFT";
	public static final String UNDERLAY = "UNDERLAY";

	private int quadrant;
	private String successIconPath = "icons/decorator/success.png";
	private ImageDescriptor descriptor;

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILightweightLabelDecorator#decorate(java.lang.Object, org.eclipse.jface.viewers.IDecoration)
	 */
	@Override
	public void decorate(Object element, IDecoration decoration) {
		IResource resource = null;
		try {
			// element is expected to be an IResource. Only the CoreException from findMarkers is
			// caught here.
			resource = (IResource) element;
			if (resource.exists()) {
				// includeSubtypes false and DEPTH_ZERO limit the search to markers of exactly this
				// type on the resource itself, not on its children.
				IMarker[] markers = resource.findMarkers("ecl.emf.validation.problem.marker", false, IResource.DEPTH_ZERO);
				boolean ok = false;
				for (IMarker m : markers) {
					Object isCertified = m.getAttribute("CERTIFIED", null);
					// Any value of CERTIFIED counts, even false. A marker is ignored only when the
					// attribute is absent.
					if (isCertified != null) {
						ok = true;
					}
				}

				if (ok) {
					IPath path = new Path(successIconPath);
					Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
					URL url = FileLocator.find(bundle, path, null);

					// When the icon is not found in the bundle, the element simply gets no
					// overlay.
					if (url == null) {
						return;
					}

					this.descriptor = ImageDescriptor.createFromURL(url);
					this.quadrant = IDecoration.BOTTOM_LEFT;
					decoration.addOverlay(this.descriptor, quadrant);
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	@Override
	public void addListener(ILabelProviderListener listener) { }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#dispose()
	 */
	@Override
	public void dispose() {	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
	 */
	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Returning false tells the viewer that no property change affects this decoration.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	@Override
	public void removeListener(ILabelProviderListener listener) { }

}
