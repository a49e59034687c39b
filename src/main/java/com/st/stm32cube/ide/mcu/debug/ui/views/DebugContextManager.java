/*
 * Tracks one debug target that adapts to ICommandControl and drives the view's hooks from debug
 * events: a newly created such target becomes current, a suspend calls updateData then queues
 * refreshGUI, a resume calls handleResume, and termination clears the target. The target field is
 * shared between the event job and callers of the getters.
 */
package com.st.stm32cube.ide.mcu.debug.ui.views;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.swt.widgets.Display;

// Follows the debug session: a debug target adapting to ICommandControl.
public class DebugContextManager implements IDebugEventSetListener {

	private final AbstractCubeIdeDebugView fView;
	/**
	 * Null when there is no session; each getter copies it to a local once, so a concurrent
	 * terminate cannot clear it between the check and the use.
	 */
	private volatile IDebugTarget fTarget;

	DebugContextManager(AbstractCubeIdeDebugView view) {
		fView = view;
	}

	void start() {
		DebugPlugin.getDefault().addDebugEventListener(this);
		// When several live targets qualify, the last one in the launch manager's list is kept.
		for (IDebugTarget target : DebugPlugin.getDefault().getLaunchManager().getDebugTargets()) {
			if (!target.isTerminated() && target.getAdapter(ICommandControl.class) != null) {
				fTarget = target;
			}
		}
		if (fTarget != null) {
			fView.handleDebugContext();
		} else {
			fView.handleUnsupportedContext();
		}
	}

	void stop() {
		DebugPlugin.getDefault().removeDebugEventListener(this);
	}

	// Runs on the debug event dispatch job, off the UI thread.
	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		for (DebugEvent event : events) {
			Object source = event.getSource();
			int kind = event.getKind();
			// A CREATE for a qualifying target replaces the current one even if that one is still
			// running.
			if (kind == DebugEvent.CREATE && source instanceof IDebugTarget && ((IDebugTarget) source).getAdapter(ICommandControl.class) != null) {
				fTarget = (IDebugTarget) source;
				fView.handleDebugContext();
			} else if (source != fTarget) {
				continue;
			} else if (kind == DebugEvent.SUSPEND) {
				fView.updateData();
				Display.getDefault().asyncExec(fView::refreshGUI);
			} else if (kind == DebugEvent.RESUME) {
				fView.handleResume();
			} else if (kind == DebugEvent.TERMINATE) {
				fTarget = null;
				fView.handleUnsupportedContext();
			}
		}
	}

	public ILaunchConfiguration getActiveLaunchConfiguration() {
		IDebugTarget target = fTarget;
		return target == null ? null : target.getLaunch().getLaunchConfiguration();
	}

	public IProject getProject() {
		ILaunchConfiguration config = getActiveLaunchConfiguration();
		try {
			// The project name comes from the CDT launch attribute; a missing configuration or
			// attribute yields null.
			String name = config == null ? "" : config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
			return name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		} catch (CoreException e) {
			return null;
		}
	}

	ICommandControl getCommandControl() {
		IDebugTarget target = fTarget;
		return target == null ? null : target.getAdapter(ICommandControl.class);
	}
}
