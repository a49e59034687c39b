/*
 * Checks SfrViewHelper and the hex-or-decimal parsing that it and the editing support depend on.
 * It covers address round-trips, word sizes in bytes, little-endian assembly of memory bytes, and
 * null for unreadable or missing bytes.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;

import org.eclipse.debug.core.model.MemoryByte;
import org.junit.Test;

public class SfrViewHelperTest {

	/**
	 * Builds a plain RW register at 0x40000010 whose only varying part is its bit size.
	 */
	private static SfrRegister register(int bits) {
		return new SfrRegister("R", "", new SfrHexOrDecimal(0x40000010L), new SfrHexOrDecimal(bits),
				new SfrHexOrDecimal(0), new SfrHexOrDecimal(0), "RW", "");
	}

	@Test
	public void registerAddressAndWordSize() {
		assertEquals(0x40000010L, SfrHexOrDecimal.fromString(SfrViewHelper.getRegisterAddress(register(32))).longValue());
		assertEquals(4, SfrViewHelper.getWordSize(register(32)));
		assertEquals(2, SfrViewHelper.getWordSize(register(16)));
	}

	@Test
	public void rawBytesAreLittleEndian() {
		MemoryByte[] bytes = { new MemoryByte((byte) 0x78), new MemoryByte((byte) 0x56), new MemoryByte((byte) 0x34),
				new MemoryByte((byte) 0xf2) };
		// Byte 0 (0x78) is least significant, so the bytes read back as 0xf2345678. The high byte
		// 0xf2 checks that a negative byte's sign does not leak into the result.
		assertEquals(0xf2345678L, SfrHexOrDecimal.fromString(SfrViewHelper.rawToValueString(bytes)).longValue());
		// A flags value of 0 marks the byte unreadable, so the whole conversion gives null.
		bytes[2] = new MemoryByte((byte) 0x34, (byte) 0);
		assertNull(SfrViewHelper.rawToValueString(bytes));
		assertNull(SfrViewHelper.rawToValueString(null));
	}

	@Test
	public void valuesParseAsHexOrDecimal() {
		assertEquals(31, SfrHexOrDecimal.fromString("0x1F").longValue());
		assertEquals(42, SfrHexOrDecimal.fromString("42").longValue());
		assertEquals("0x2a", new SfrHexOrDecimal(42).hexString());
		try {
			SfrHexOrDecimal.fromString("1F");
			fail();
		} catch (NumberFormatException e) {
			// expected: the editing support shows its error dialog
		}
	}
}
