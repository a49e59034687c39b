// Stand-in for CDT's DSF command control.
package org.eclipse.cdt.dsf.debug.service.command;

import java.util.concurrent.Executor;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemory;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataWriteMemory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;

public interface ICommandControl {

	Executor getExecutor();

	/**
	 * DSF has one generic queueCommand that returns a token; these are void overloads.
	 */
	void queueCommand(MIDataReadMemory command, DataRequestMonitor<MIDataReadMemoryInfo> rm);

	void queueCommand(MIDataWriteMemory command, DataRequestMonitor<MIDataWriteMemoryInfo> rm);
}
