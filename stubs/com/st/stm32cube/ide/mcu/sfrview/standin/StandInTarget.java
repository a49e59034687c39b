// Stand-in for GDB and the device: a debug target over a simulated little-endian byte memory
// (bytes never written read 0).
package com.st.stm32cube.ide.mcu.sfrview.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemory;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataWriteMemory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.MemoryByte;

public class StandInTarget extends DebugElement implements IDebugTarget, ICommandControl {

	private final ILaunch fLaunch;
	// A daemon thread, so that an idle session does not keep the workbench's JVM alive.
	private final Executor fExecutor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Stand-in target");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<Long, Byte> fMemory = new HashMap<>();
	private volatile boolean fTerminated;

	public StandInTarget(ILaunch launch) {
		super(null);
		fLaunch = launch;
	}

	public Executor getExecutor() { return fExecutor; }

	@Override
	public void queueCommand(MIDataReadMemory command, DataRequestMonitor<MIDataReadMemoryInfo> rm) {
		fExecutor.execute(() -> {
			long address = Long.decode(command.getAddress());
			MemoryByte[] block = new MemoryByte[command.getSize()];
			for (int i = 0; i < block.length; i++) {
				block[i] = new MemoryByte(fMemory.getOrDefault(address + i, (byte) 0));
			}
			rm.setData(new MIDataReadMemoryInfo(block));
			rm.done();
		});
	}

	@Override
	public void queueCommand(MIDataWriteMemory command, DataRequestMonitor<MIDataWriteMemoryInfo> rm) {
		fExecutor.execute(() -> {
			long address = Long.decode(command.getAddress());
			long value = Long.parseUnsignedLong(command.getValue().substring(2), 16);
			// The device refuses a value wider than the word it is written to.
			if (command.getSize() < 8 && value >>> (8 * command.getSize()) != 0) {
				rm.setStatus(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.sfrview", "Value " + command.getValue() + " does not fit in " + command.getSize() + " bytes"));
				rm.done();
				return;
			}
			for (int i = 0; i < command.getSize(); i++) {
				fMemory.put(address + i, (byte) (value >>> (8 * i)));
			}
			rm.done();
		});
	}

	@Override
	public <T> T getAdapter(Class<T> type) {
		return type == ICommandControl.class ? type.cast(this) : super.getAdapter(type);
	}

	public IDebugTarget getDebugTarget() { return this; }
	public ILaunch getLaunch() { return fLaunch; }
	public String getModelIdentifier() { return "standin"; }
	public String getName() { return "Stand-in target"; }
	public boolean canTerminate() { return !fTerminated; }
	public boolean isTerminated() { return fTerminated; }
	/**
	 * Reports suspended for its whole life and can neither resume nor suspend, unlike a real
	 * target, so reads are always allowed.
	 */
	public boolean isSuspended() { return !fTerminated; }

	@Override
	public void terminate() {
		fTerminated = true;
		fireTerminateEvent();
	}

	/**
	 * Has no process and no threads, unlike a GDB-backed target.
	 */
	public IProcess getProcess() { return null; }
	public IThread[] getThreads() { return new IThread[0]; }
	public boolean hasThreads() { return false; }
	public boolean supportsBreakpoint(IBreakpoint b) { return false; }
	public boolean canResume() { return false; }
	public boolean canSuspend() { return false; }
	public void resume() { }
	public void suspend() { }
	public void breakpointAdded(IBreakpoint b) { }
	public void breakpointRemoved(IBreakpoint b, IMarkerDelta d) { }
	public void breakpointChanged(IBreakpoint b, IMarkerDelta d) { }
	public boolean canDisconnect() { return false; }
	public void disconnect() { }
	public boolean isDisconnected() { return false; }
	public boolean supportsStorageRetrieval() { return false; }
	/**
	 * Offers no memory blocks; memory is reachable only through the queued MI commands.
	 */
	public IMemoryBlock getMemoryBlock(long start, long length) { return null; }
}
