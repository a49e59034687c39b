/*
 * Base for debug views: on creation it starts a DebugContextManager that tracks the active debug
 * target and calls back into the abstract handlers, and on dispose it stops it. Memory reads and
 * writes are built as GDB MI commands and queued on the session's command control, with results
 * delivered to a request monitor. Without a session the monitor completes at once with an error
 * status. readMemory turns the asynchronous read into a blocking call by waiting on a latch.
 */
package com.st.stm32cube.ide.mcu.debug.ui.views;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemory;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataWriteMemory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public abstract class AbstractCubeIdeDebugView extends ViewPart {

	/**
	 * Created with the view and given this view, so the manager can call the abstract handlers
	 * below.
	 */
	private final DebugContextManager fContextManager = new DebugContextManager(this);

	@Override
	public void createPartControl(Composite parent) {
		// start() calls handleDebugContext or handleUnsupportedContext synchronously, so anything
		// those handlers use must already exist when this runs.
		fContextManager.start();
	}

	@Override
	public void dispose() {
		// The listener is removed before the part is disposed, so no further debug events reach
		// this view.
		fContextManager.stop();
		super.dispose();
	}

	public DebugContextManager getContextManager() {
		return fContextManager;
	}

	// Without a session, monitors complete on the calling thread.
	public Executor getExecutor() {
		ICommandControl control = fContextManager.getCommandControl();
		return control == null ? Runnable::run : control.getExecutor();
	}

	public MIDataReadMemory createReadMemoryCommand(String address, int bytes) {
		return new MIDataReadMemory(address, bytes);
	}

	public void executeReadMemoryCommand(MIDataReadMemory command, DataRequestMonitor<MIDataReadMemoryInfo> rm) {
		ICommandControl control = getCommandControl(rm);
		if (control != null) {
			// The reply arrives later through rm; when control is null, getCommandControl has
			// already completed rm with an error.
			control.queueCommand(command, rm);
		}
	}

	public MIDataWriteMemory createWriteMemoryCommand(String address, String value, int bytes) {
		return new MIDataWriteMemory(address, value, bytes);
	}

	public void executeWriteMemoryCommand(MIDataWriteMemory command, DataRequestMonitor<MIDataWriteMemoryInfo> rm) {
		ICommandControl control = getCommandControl(rm);
		if (control != null) {
			control.queueCommand(command, rm);
		}
	}

	// Waits for the read, queued behind earlier commands; null when it fails. Never on the executor.
	public MemoryByte[] readMemory(String address, int bytes) {
		CountDownLatch latch = new CountDownLatch(1);
		// handleCompleted runs whether the command succeeds or fails, so the latch is released in
		// every outcome.
		DataRequestMonitor<MIDataReadMemoryInfo> rm = new DataRequestMonitor<>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				latch.countDown();
			}
		};
		executeReadMemoryCommand(createReadMemoryCommand(address, bytes), rm);
		try {
			// Without a session the monitor already completed inside executeReadMemoryCommand, so
			// this wait returns at once.
			latch.await();
		} catch (InterruptedException e) {
			// An interrupted wait is reported the same way as a failed read, as null.
			return null;
		}
		// Both the monitor's status and the MI reply's own error flag are checked before the
		// memory block is returned.
		return rm.isSuccess() && !rm.getData().isError() ? rm.getData().getMIMemoryBlock() : null;
	}

	// Without a session, null, and rm completes with an error.
	private ICommandControl getCommandControl(DataRequestMonitor<?> rm) {
		ICommandControl control = fContextManager.getCommandControl();
		if (control == null) {
			rm.setStatus(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.sfrview", "No debug session"));
			rm.done();
		}
		return control;
	}

	public abstract boolean inDebugContext();

	/**
	 * Called from start() on the UI thread and from debug events on another thread, so
	 * implementations cannot assume the UI thread.
	 */
	public abstract void handleDebugContext();

	public abstract void handleUnsupportedContext();

	public abstract void handleResume();

	/**
	 * Queued with Display.asyncExec after updateData on a suspend, so it runs on the UI thread.
	 */
	protected abstract void refreshGUI();

	/**
	 * Called on the debug event thread when the tracked target suspends, before refreshGUI is
	 * queued.
	 */
	protected abstract void updateData();
}
