/*
 * Caches images by bundle and path, and images by name loaded beside this class, so repeated
 * lookups return the same image object. Colors come straight from the current display's system
 * colors. Bundle images stay alive until dispose(bundle) releases that bundle's whole cache.
 */
package com.st.stm32cube.ide.common.ui.oss.resources;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

public class SWTResourceManager {

	/**
	 * Keyed by bundle so that dispose can drop and release one plugin's images without touching
	 * those of other bundles.
	 */
	private static final Map<Bundle, Map<String, Image>> fBundleImages = new HashMap<>();
	private static final Map<String, Image> fOssImages = new HashMap<>();

	public static Color getColor(int systemColorId) {
		// Display.getCurrent() is null off the UI thread, so this must be called on the UI thread;
		// system colors belong to the display and are not disposed here.
		return Display.getCurrent().getSystemColor(systemColorId);
	}

	public static Image getImage(Bundle bundle, String path) {
		// A missing entry gives the missing-image descriptor.
		return fBundleImages.computeIfAbsent(bundle, b -> new HashMap<>()).computeIfAbsent(path,
				p -> ImageDescriptor.createFromURL(bundle.getEntry("icons/" + p)).createImage()); //$NON-NLS-1$
	}

	public static Image getOssImage(String name) {
		return fOssImages.computeIfAbsent(name, n -> ImageDescriptor.createFromFile(SWTResourceManager.class, n).createImage());
	}

	public static void dispose(Bundle bundle) {
		Map<String, Image> images = fBundleImages.remove(bundle);
		if (images != null) {
			images.values().forEach(Image::dispose);
		}
	}
}
