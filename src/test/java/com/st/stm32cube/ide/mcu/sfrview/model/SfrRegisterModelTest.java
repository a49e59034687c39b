/*
 * Checks that reading the example SVD builds the expected device tree and that bit-field values
 * follow their register. The first test walks the tree by name. It asserts naming, inherited size,
 * reset value, mask and access, derivedFrom peripherals, the three bit-position forms and
 * read-action flags. The second test sets raw and marker values on a register and reads them back
 * through its fields.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SfrRegisterModelTest {

	private static SfrTreeNode child(SfrTreeNode node, String name) {
		// Finds the first child with exactly that name. A missing name makes get() throw
		// NoSuchElementException, which fails the test.
		return node.getChildren().stream().filter(c -> c.getName().equals(name)).findFirst().get();
	}

	private static SfrRegister register(SfrDevice device, String peripheral, String register) {
		return (SfrRegister) child(child(device, peripheral), register);
	}

	@Test
	public void svdIsReadIntoTheTree() throws Exception {
		SfrDevice device = SfrRegisterModel.readSvd(new File("example/demo.svd"));
		assertEquals("DEMO32", device.getName());
		assertEquals("1.0", device.getVersion());
		assertEquals(6, device.getChildren().size());
		SfrPeripheral gpiob = (SfrPeripheral) child(device, "GPIOB");
		assertEquals("RCC->AHBENR->GPIOBEN == 0", gpiob.getDisableCondition());
		assertNull(((SfrPeripheral) child(device, "RCC")).getDisableCondition());
		// derivedFrom: GPIOA's registers at GPIOB's own base address.
		assertEquals(3, gpiob.getChildren().size());
		assertEquals(0x48000400L, register(device, "GPIOB", "MODER").getAddress().longValue());
		assertEquals(0x40021014L, register(device, "RCC", "AHBENR").getAddress().longValue());
		// size, access and reset value: own, else the peripheral's, else the device's.
		SfrRegister sr = register(device, "USART1", "SR");
		assertEquals(16, sr.getSize().intValue());
		assertEquals(0xc0, sr.getResetValue().longValue());
		assertEquals(32, register(device, "RCC", "AHBENR").getSize().intValue());
		assertEquals(0x14, register(device, "RCC", "AHBENR").getResetValue().longValue());
		assertEquals(0xffffffffL, register(device, "RCC", "AHBENR").getResetMask().longValue());
		assertEquals("RO", register(device, "GPIOA", "IDR").getAccessPermission());
		assertEquals("WO", register(device, "GPIOA", "BSRR").getAccessPermission());
		assertEquals("RW", register(device, "GPIOA", "MODER").getAccessPermission());
		// bit positions from bitOffset+bitWidth, lsb+msb and bitRange; field access inherited.
		SfrBitField moder1 = (SfrBitField) child(register(device, "GPIOA", "MODER"), "MODER1");
		assertEquals(2, moder1.getLsb().intValue());
		assertEquals(3, moder1.getMsb().intValue());
		assertEquals("RW", moder1.getAccessPermission());
		assertEquals(18, ((SfrBitField) child(register(device, "RCC", "AHBENR"), "GPIOBEN")).getMsb().intValue());
		assertEquals(17, ((SfrBitField) child(register(device, "RCC", "AHBENR"), "GPIOAEN")).getLsb().intValue());
		// read actions: a field's sets the register's flag.
		assertTrue(sr.getReadActionFlag());
		// SR's flag is set by one of its fields' read actions, while SR itself has none and so
		// reports an empty string.
		assertEquals("", sr.getReadAction());
		assertEquals("modifyExternal", register(device, "USART1", "DR").getReadAction());
		assertFalse(register(device, "RCC", "AHBENR").getReadActionFlag());
	}

	@Test
	public void bitFieldValuesComeFromTheRegister() throws Exception {
		SfrRegister moder = register(SfrRegisterModel.readSvd(new File("example/demo.svd")), "GPIOA", "MODER");
		SfrBitField moder0 = (SfrBitField) child(moder, "MODER0");
		SfrBitField moder1 = (SfrBitField) child(moder, "MODER1");
		// Before any value is set, a field reports NO_VALUE rather than zero.
		assertEquals(SfrHexOrDecimal.NO_VALUE, moder1.getValue());
		moder.setValue(new SfrHexOrDecimal(0xA800000EL));
		// 0xE is 0b1110, so MODER1 at bits 2..3 gives 0b11 = 3, while the low bits 0b10 give
		// MODER0 its 2.
		assertEquals(3, moder1.getValue().longValue());
		assertEquals(2, moder0.getValue().longValue());
		moder.setValue(SfrHexOrDecimal.DISABLE_CONDITION_VALUE);
		// A register marker is passed through to its fields unchanged instead of being masked as a
		// number.
		assertEquals(SfrHexOrDecimal.DISABLE_CONDITION_VALUE, moder0.getValue());
		// The two markers differ from each other and from a real zero. SfrViewHelper.hasValue
		// relies on this, because otherwise a genuine zero would be shown as missing.
		assertFalse(SfrHexOrDecimal.NO_VALUE.equals(SfrHexOrDecimal.DISABLE_CONDITION_VALUE));
		assertFalse(SfrHexOrDecimal.NO_VALUE.equals(new SfrHexOrDecimal(0)));
	}
}
