package com.st.stm32cube.ide.mcu.sfrview.model;

/**
 * A bit field of a register (its parent); its value and reset value are taken from the register's.
 */
public class SfrBitField extends SfrTreeNode {

	/**
	 * Inclusive bit positions within the parent register.
	 */
	private final int fLsb;
	private final int fMsb;
	private final String fAccessPermission;
	private final String fReadAction;

	public SfrBitField(String name, String description, int lsb, int msb, String accessPermission, String readAction) {
		super(name, description);
		fLsb = lsb;
		fMsb = msb;
		fAccessPermission = accessPermission;
		fReadAction = readAction;
	}

	public SfrHexOrDecimal getLsb() {
		return new SfrHexOrDecimal(fLsb);
	}

	public SfrHexOrDecimal getMsb() {
		return new SfrHexOrDecimal(fMsb);
	}

	/**
	 * The range is inclusive: lsb 4 and msb 7 give a size of 4.
	 */
	public SfrHexOrDecimal getSize() {
		return new SfrHexOrDecimal(fMsb - fLsb + 1);
	}

	public SfrHexOrDecimal getResetValue() {
		// The parent must be an SfrRegister, otherwise the cast throws.
		return extract(((SfrRegister) getParent()).getResetValue());
	}

	public String getAccessPermission() {
		return fAccessPermission;
	}

	public String getReadAction() {
		return fReadAction;
	}

	/**
	 * @return the field's bits of the register value; NO_VALUE and DISABLE_CONDITION_VALUE as they are
	 */
	public SfrHexOrDecimal getValue() {
		return extract(((SfrRegister) getParent()).getValue());
	}

	private SfrHexOrDecimal extract(SfrHexOrDecimal registerValue) {
		if (SfrHexOrDecimal.NO_VALUE.equals(registerValue) || SfrHexOrDecimal.DISABLE_CONDITION_VALUE.equals(registerValue)) {
			return registerValue;
		}
		// Example: lsb 4, msb 7 and value 0xAB give (0xAB >>> 4) & 0xF = 0xA.
		int width = fMsb - fLsb + 1;
		// Java reduces a shift by 64 to a shift by 0, so a 64-bit mask is set directly instead.
		long mask = width >= 64 ? -1L : (1L << width) - 1;
		return new SfrHexOrDecimal((registerValue.longValue() >>> fLsb) & mask);
	}
}
