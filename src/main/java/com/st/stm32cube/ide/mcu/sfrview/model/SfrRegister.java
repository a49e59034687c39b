package com.st.stm32cube.ide.mcu.sfrview.model;

public class SfrRegister extends SfrTreeNode {

	private final SfrHexOrDecimal fAddress;
	private final SfrHexOrDecimal fSize;
	private final SfrHexOrDecimal fResetValue;
	private final SfrHexOrDecimal fResetMask;
	private final String fAccessPermission;
	private final String fReadAction;

	// Written by the debug executor's thread, read by the UI thread.
	private volatile SfrHexOrDecimal fValue = SfrHexOrDecimal.NO_VALUE;
	/**
	 * Milliseconds since the epoch, and 0 until the first setValue.
	 */
	private volatile long fTimeOfLastUpdate;

	/**
	 * @param address		absolute address
	 * @param size			size in bits
	 * @param accessPermission	"RO", "WO" or "RW"
	 * @param readAction	the SVD readAction, "" when none
	 */
	public SfrRegister(String name, String description, SfrHexOrDecimal address, SfrHexOrDecimal size,
			SfrHexOrDecimal resetValue, SfrHexOrDecimal resetMask, String accessPermission, String readAction) {
		super(name, description);
		fAddress = address;
		fSize = size;
		fResetValue = resetValue;
		fResetMask = resetMask;
		fAccessPermission = accessPermission;
		fReadAction = readAction;
	}

	public SfrHexOrDecimal getAddress() {
		return fAddress;
	}

	public SfrHexOrDecimal getSize() {
		return fSize;
	}

	public SfrHexOrDecimal getResetValue() {
		return fResetValue;
	}

	public SfrHexOrDecimal getResetMask() {
		return fResetMask;
	}

	public String getAccessPermission() {
		return fAccessPermission;
	}

	public String getReadAction() {
		return fReadAction;
	}

	/**
	 * @return true when the register or one of its bit fields has a read action
	 */
	public boolean getReadActionFlag() {
		// The read action is never null here; "" means none.
		if (!fReadAction.isEmpty()) {
			return true;
		}
		for (SfrTreeNode child : getChildren()) {
			// Every child must be an SfrBitField, otherwise the cast throws.
			if (!((SfrBitField) child).getReadAction().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public SfrHexOrDecimal getValue() {
		return fValue;
	}

	public void setValue(SfrHexOrDecimal value) {
		fValue = value;
		// Every setValue updates the time, even when it sets NO_VALUE.
		fTimeOfLastUpdate = System.currentTimeMillis();
	}

	public long getTimeOfLastUpdate() {
		return fTimeOfLastUpdate;
	}
}
