/*
 * Static helpers wrap a plugin id, a message and an optional throwable in an Eclipse status of
 * error or warning severity, then pass it to one private router that writes to the bundle's
 * platform log or falls back to standard error.
 */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class MCULoggerPlugin {

	public static void logException(String pluginId, Throwable e, String msg) {
		log(new Status(IStatus.ERROR, pluginId, msg, e));
	}

	public static void logErrorMessage(String pluginId, String msg) {
		log(new Status(IStatus.ERROR, pluginId, msg));
	}

	public static void logWarningMessage(String pluginId, String msg) {
		log(new Status(IStatus.WARNING, pluginId, msg));
	}

	private static void log(IStatus status) {
		// Without a running platform (unit tests) or an unknown bundle, the message goes to stderr.
		Bundle bundle = Platform.isRunning() ? Platform.getBundle(status.getPlugin()) : null;
		if (bundle != null) {
			Platform.getLog(bundle).log(status);
		} else {
			System.err.println(status);
			// The status line alone does not show where the throwable came from, so its stack
			// trace is printed after it.
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}
}
