package com.st.stm32cube.ide.mcu.sfrview.model;

import org.eclipse.debug.core.model.MemoryByte;

/**
 * The source of target memory that the SFR model reads from.
 */
public interface ITargetDataProvider {

	/**
	 * Reads size bytes at the given "0x.." address from the target.
	 * @return the bytes, or null when the read failed
	 */
	MemoryByte[] readMemory(String address, int size);
}
