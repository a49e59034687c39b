// Stand-in for CDT's MI memory write command.
package org.eclipse.cdt.dsf.mi.service.command.commands;

public class MIDataWriteMemory {

	private final String fAddress;
	private final String fValue;
	private final int fSize;

	/**
	 * CDT's constructor also takes a context, an offset and a word format.
	 */
	public MIDataWriteMemory(String address, String value, int size) { fAddress = address; fValue = value; fSize = size; }
	public String getAddress() { return fAddress; }
	public String getValue() { return fValue; }
	public int getSize() { return fSize; }
}
