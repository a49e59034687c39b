/*
 * Root model node for the SVD device, adding only its version text.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

public class SfrDevice extends SfrTreeNode {

	private final String fVersion;

	public SfrDevice(String name, String description, String version) {
		super(name, description);
		fVersion = version;
	}

	public String getVersion() {
		return fVersion;
	}
}
