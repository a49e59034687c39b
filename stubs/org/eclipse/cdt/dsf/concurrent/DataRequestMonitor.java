// Stand-in for CDT's DSF DataRequestMonitor.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DataRequestMonitor<V> {

	private final Executor fExecutor;
	private IStatus fStatus = Status.OK_STATUS;
	private V fData;

	/**
	 * The parent is ignored here, unlike DSF, which also completes the parent monitor.
	 */
	public DataRequestMonitor(Executor executor, Object parent) {
		fExecutor = executor;
	}

	public void done() {
		fExecutor.execute(this::handleCompleted);
	}

	protected void handleCompleted() { }
	public boolean isSuccess() { return fStatus.isOK(); }
	public IStatus getStatus() { return fStatus; }
	public void setStatus(IStatus status) { fStatus = status; }
	public V getData() { return fData; }
	public void setData(V data) { fData = data; }
}
