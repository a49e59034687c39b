// Stand-in for CDT's MI memory read reply.
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.debug.core.model.MemoryByte;

public class MIDataReadMemoryInfo {

	private final MemoryByte[] fBlock;

	public MIDataReadMemoryInfo(MemoryByte[] block) { fBlock = block; }
	public MemoryByte[] getMIMemoryBlock() { return fBlock; }
	/**
	 * Error here means a null block, not an MI error result.
	 */
	public boolean isError() { return fBlock == null; }
}
