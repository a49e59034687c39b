// Stand-in for CDT's launch configuration constants (CDT is on no registry).
package org.eclipse.cdt.debug.core;

public interface ICDTLaunchConfigurationConstants {

	String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR";
}
