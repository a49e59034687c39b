package com.st.stm32cube.ide.mcu.sfrview.model;

/**
 * A peripheral; its children are registers only.
 */
public class SfrPeripheral extends SfrTreeNode {

	/**
	 * Register addresses are already absolute: this base was added to each offset when the SVD was
	 * read.
	 */
	private final SfrHexOrDecimal fBaseAddress;
	private final String fDisableCondition;

	public SfrPeripheral(String name, String description, SfrHexOrDecimal baseAddress, String disableCondition) {
		super(name, description);
		fBaseAddress = baseAddress;
		fDisableCondition = disableCondition;
	}

	public SfrHexOrDecimal getBaseAddress() {
		return fBaseAddress;
	}

	/**
	 * @return the disable condition, or null when the peripheral has none
	 */
	public String getDisableCondition() {
		return fDisableCondition;
	}
}
