// Stand-in for the GDB launch: launch type and Debug As shortcut that start a StandInTarget.
package com.st.stm32cube.ide.mcu.sfrview.standin;

import static org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.debug.ui.actions.ILaunchable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;

public class StandInLaunch implements ILaunchShortcut, ILaunchConfigurationDelegate, IAdapterFactory {

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) {
		// Ignores the configuration and mode: every launch gets a fresh in-memory target, where a
		// GDB launch would connect to a device.
		StandInTarget target = new StandInTarget(launch);
		launch.addDebugTarget(target);
		target.fireCreationEvent();
		target.fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
	}

	@Override
	public void launch(IEditorPart editor, String mode) {
	}

	// Declares resources ILaunchable, which the Debug As context menu asks for.
	@Override
	public <T> T getAdapter(Object adaptable, Class<T> type) {
		return null;
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { ILaunchable.class };
	}

	// Finds or creates the configuration of the selected resource's project and launches it.
	@Override
	public void launch(ISelection selection, String mode) {
		IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
		if (resource == null) {
			return;
		}
		String name = resource.getProject().getName();
		try {
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfigurationType type = manager.getLaunchConfigurationType("com.st.stm32cube.ide.mcu.sfrview.standin.launchType");
			for (ILaunchConfiguration config : manager.getLaunchConfigurations(type)) {
				if (name.equals(config.getAttribute(ATTR_PROJECT_NAME, ""))) {
					DebugUITools.launch(config, mode);
					return;
				}
			}
			ILaunchConfigurationWorkingCopy copy = type.newInstance(null, manager.generateLaunchConfigurationName(name));
			copy.setAttribute(ATTR_PROJECT_NAME, name);
			DebugUITools.launch(copy.doSave(), mode);
		} catch (CoreException e) {
			DebugPlugin.log(e);
		}
	}
}
