/*
 * Bundle activator that keeps the running instance in a static field between start and stop, so
 * getDefault returns null before start and after stop.
 */
package com.st.stm32cube.ide.mcu.sfrview;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.sfrview"; //$NON-NLS-1$

	private static Activator fPlugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		fPlugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		fPlugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return fPlugin;
	}
}
