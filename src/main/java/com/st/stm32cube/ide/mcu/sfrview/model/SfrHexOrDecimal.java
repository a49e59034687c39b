package com.st.stm32cube.ide.mcu.sfrview.model;

/**
 * A number read from "0x.." (hex) or decimal text, or one of the two markers that stand for a
 * register without a value.
 */
public class SfrHexOrDecimal {

	/**
	 * A marker differs from the number 0 only by its text, which equals compares.
	 */
	public static final SfrHexOrDecimal NO_VALUE = new SfrHexOrDecimal(0, ""); //$NON-NLS-1$
	public static final SfrHexOrDecimal DISABLE_CONDITION_VALUE = new SfrHexOrDecimal(0, "disabled"); //$NON-NLS-1$

	private final long fValue;
	// Null for numbers, the shown text for the markers.
	private final String fText;

	public SfrHexOrDecimal(long value) {
		this(value, null);
	}

	private SfrHexOrDecimal(long value, String text) {
		fValue = value;
		fText = text;
	}

	/**
	 * @throws NumberFormatException when the text is neither "0x" hex nor decimal
	 */
	public static SfrHexOrDecimal fromString(String text) {
		String t = text.trim();
		if (t.startsWith("0x") || t.startsWith("0X")) {
			// Unsigned parse, so "0xFFFFFFFF" gives 4294967295 and the full 64-bit range is
			// accepted. "0x" alone throws.
			return new SfrHexOrDecimal(Long.parseUnsignedLong(t.substring(2), 16));
		}
		return new SfrHexOrDecimal(Long.parseLong(t));
	}

	public String hexString() {
		return fText != null ? fText : "0x" + Long.toHexString(fValue);
	}

	public long longValue() {
		return fValue;
	}

	public int intValue() {
		// Keeps only the low 32 bits, so 0xFFFFFFFF gives -1.
		return (int) fValue;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SfrHexOrDecimal)) {
			return false;
		}
		SfrHexOrDecimal other = (SfrHexOrDecimal) obj;
		return fValue == other.fValue && (fText == null ? other.fText == null : fText.equals(other.fText));
	}

	@Override
	public int hashCode() {
		// Markers hash like 0, which is consistent with equals because equal objects share fValue.
		return Long.hashCode(fValue);
	}

	@Override
	public String toString() {
		return hexString();
	}
}
