package com.st.stm32cube.ide.mcu.sfrview.model;

/**
 * A group of peripherals; the details pane shows nothing for it. The SVD loader creates none.
 */
public class SfrPeriphGroup extends SfrTreeNode {

	public SfrPeriphGroup(String name, String description) {
		super(name, description);
	}
}
