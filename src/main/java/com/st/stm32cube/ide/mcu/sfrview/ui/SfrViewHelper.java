package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;

import org.eclipse.debug.core.model.MemoryByte;

public class SfrViewHelper {

	public static String getRegisterAddress(SfrRegister reg) {
		return reg.getAddress().hexString();
	}

	/**
	 * @return the register size in bytes, -1 when it is not a whole number of bytes
	 */
	public static int getWordSize(SfrRegister reg) {
		SfrHexOrDecimal size = reg.getSize();
		// A missing, zero, negative or not byte-aligned size gives -1. For example, 12 bits gives
		// -1 and 32 bits gives 4.
		if (size == null || size.intValue() <= 0 || size.intValue() % 8 != 0) {
			return -1;
		}
		return size.intValue() / 8;
	}

	/**
	 * Byte 0 is the least significant (little-endian target).
	 */
	public static String rawToValueString(MemoryByte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		long value = 0;
		// Walks from the last byte down, so byte 0 ends lowest: {0x78, 0x56, 0x34, 0xf2} gives
		// 0xf2345678. With more than 8 bytes, only the lowest 8 are kept.
		for (int i = bytes.length - 1; i >= 0; i--) {
			// One unreadable byte makes the whole value null, not a partial number.
			if (!bytes[i].isReadable()) {
				return null;
			}
			// The & 0xff drops the sign extension of bytes such as 0xf2.
			value = (value << 8) | (bytes[i].getValue() & 0xff);
		}
		return "0x" + Long.toHexString(value); //$NON-NLS-1$
	}

	// The value of a register or bit field, null for other nodes.
	static SfrHexOrDecimal getValue(Object node) {
		if (node instanceof SfrRegister) {
			return ((SfrRegister) node).getValue();
		}
		return node instanceof SfrBitField ? ((SfrBitField) node).getValue() : null;
	}

	// False for null and the two markers without a number.
	static boolean hasValue(SfrHexOrDecimal value) {
		return value != null && !SfrHexOrDecimal.NO_VALUE.equals(value) && !SfrHexOrDecimal.DISABLE_CONDITION_VALUE.equals(value);
	}
}
