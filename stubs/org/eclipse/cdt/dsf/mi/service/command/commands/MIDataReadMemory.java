// Stand-in for CDT's MI memory read command.
package org.eclipse.cdt.dsf.mi.service.command.commands;

public class MIDataReadMemory {

	private final String fAddress;
	private final int fSize;

	public MIDataReadMemory(String address, int size) { fAddress = address; fSize = size; }
	public String getAddress() { return fAddress; }
	public int getSize() { return fSize; }
}
