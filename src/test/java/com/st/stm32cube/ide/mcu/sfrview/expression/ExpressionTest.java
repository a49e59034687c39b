package com.st.stm32cube.ide.mcu.sfrview.expression;

import static org.junit.Assert.assertEquals;

import com.st.stm32cube.ide.mcu.sfrview.expression.Expression.ResType;
import com.st.stm32cube.ide.mcu.sfrview.model.ITargetDataProvider;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrTreeNode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.model.MemoryByte;
import org.junit.Before;
import org.junit.Test;

public class ExpressionTest {

	/**
	 * The address of RCC->AHBENR in example/demo.svd, which SfrRegisterModelTest also checks.
	 */
	private static final long AHBENR = 0x40021014L;

	// Serves little-endian words from a map; an address it does not hold fails the read.
	private final Map<Long, Long> fMemory = new HashMap<>();
	private int fReads;
	/**
	 * Counts every read, so tests can tell a cached value from a fresh one. The address arrives as
	 * text that Long.decode parses, such as 0x40021014.
	 */
	private final ITargetDataProvider fTarget = (address, size) -> {
		fReads++;
		Long word = fMemory.get(Long.decode(address));
		if (word == null) {
			return null;
		}
		MemoryByte[] bytes = new MemoryByte[size];
		for (int i = 0; i < size; i++) {
			// Byte i holds bits 8i to 8i+7 of the word.
			bytes[i] = new MemoryByte((byte) (word >>> (8 * i)));
		}
		return bytes;
	};
	private SfrTreeNode fRoot;

	@Before
	public void setUp() throws Exception {
		// The device hangs under an unnamed root, and expressions are resolved from fRoot.
		fRoot = new SfrTreeNode("", "");
		fRoot.addChild(SfrRegisterModel.readSvd(new File("example/demo.svd")));
		// Bit 17 is set, so GPIOAEN (bit 17) reads 1 and GPIOBEN (bit 18) reads 0.
		fMemory.put(AHBENR, 1L << 17);
	}

	private ResType eval(String expression, long lastSuspendTime) {
		return new Expression(fTarget, fRoot, expression, lastSuspendTime).getResult();
	}

	@Test
	public void operatorsNumbersAndPrecedence() {
		assertEquals(ResType.TRUE, eval("RCC->AHBENR->GPIOAEN == 1 && RCC->AHBENR->GPIOBEN != 1", 0));
		// '#' marks a binary literal: #11111 is 31, equal to 0x1F. (6 | 1) >> 1 is 7 >> 1, which
		// is 3.
		assertEquals(ResType.TRUE, eval("0x1F == #11111 && (6 | 1) >> 1 == 3", 0));
		assertEquals(ResType.TRUE, eval("4 == 1 << 2", 0));
		// != binds tighter than &: 6 & (3 != 0) is 6 & 1, which is 0.
		assertEquals(ResType.FALSE, eval("6 & 3 != 0", 0));
		// && binds tighter than ||: 1 || (1 && 0) is true.
		assertEquals(ResType.TRUE, eval("1 || 1 && 0", 0));
		assertEquals(ResType.FALSE, eval("(1 || 1) && 0", 0));
	}

	@Test
	public void registerIsReadOnlyWhenUnknownOrOlderThanLastSuspend() throws Exception {
		assertEquals(ResType.TRUE, eval("RCC->AHBENR->GPIOAEN", 0));
		// The first evaluation reads the target once.
		assertEquals(1, fReads);
		fMemory.put(AHBENR, 0L);
		// With lastSuspendTime 0 the cached value is kept, so the cleared memory is not seen.
		assertEquals(ResType.TRUE, eval("RCC->AHBENR->GPIOAEN", 0));
		assertEquals(1, fReads);
		// The sleep puts the suspend time after the cached read, forcing a second read that sees
		// 0.
		Thread.sleep(2);
		assertEquals(ResType.FALSE, eval("RCC->AHBENR->GPIOAEN", System.currentTimeMillis()));
		assertEquals(2, fReads);
	}

	@Test
	public void peripheralsOwnDisableConditionGuardsTheRead() {
		fMemory.put(0x48000000L, 2L);
		fMemory.put(0x48000400L, 2L);
		// GPIOAEN is set: GPIOA's condition is FALSE and its register is read.
		assertEquals(ResType.TRUE, eval("GPIOA->MODER->MODER0 == 2", 0));
		// GPIOBEN is clear: GPIOB's condition is TRUE and blocks the read.
		assertEquals(ResType.INVALID, eval("GPIOB->MODER->MODER0 == 2", 0));
		// TIM2 and TIM3 depend on each other's condition.
		fMemory.put(0x40000000L, 1L);
		fMemory.put(0x40000400L, 1L);
		// A cycle of disable conditions gives INVALID rather than a value.
		assertEquals(ResType.INVALID, eval("TIM3->CR1->CEN == 0", 0));
	}

	@Test
	public void unevaluableConditionsAreInvalid() {
		assertEquals(ResType.INVALID, eval("FOO->AHBENR->GPIOAEN", 0));
		assertEquals(ResType.INVALID, eval("RCC->FOO->GPIOAEN", 0));
		assertEquals(ResType.INVALID, eval("RCC->AHBENR->FOO", 0));
		// GPIOA->BSRR is write-only (WO) in demo.svd.
		assertEquals(ResType.INVALID, eval("GPIOA->BSRR->BS0 == 0", 0));
		// A literal beyond the range of a long gives INVALID, not an exception.
		assertEquals(ResType.INVALID, eval("99999999999999999999 == 0", 0));
		// A syntax error: the parser's repaired tree is not evaluated.
		assertEquals(ResType.INVALID, eval("RCC->AHBENR->GPIOAEN ==", 0));
		// USART1 is not in the served memory, so its read fails.
		assertEquals(ResType.INVALID, eval("USART1->SR->TXE", 0));
	}
}
