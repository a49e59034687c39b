/*
 * Lets the user pick an SVD file for the model's current project. With no project, it only shows
 * an information dialog. Otherwise it opens a file dialog filtered to .svd, stores the chosen path
 * as a persistent project property and refreshes the register model.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.sfrview.Activator;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SvdConfigureAction extends Action {

	public SvdConfigureAction(String text) {
		super(text);
	}

	@Override
	public void run() {
		SfrRegisterModel model = SfrRegisterModel.getInstance();
		IProject project = model.getCurrentProject();
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		if (project == null) {
			MessageDialog.openInformation(shell, getText(), Messages.SvdConfigureAction_SELECT_PROJECT);
			return;
		}
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.svd" }); //$NON-NLS-1$
		String path = dialog.open();
		// A null path means the dialog was cancelled, so nothing is stored or refreshed.
		if (path != null) {
			try {
				project.setPersistentProperty(SfrRegisterModel.SVD_FILE, path);
				// If storing the property throws, the refresh is skipped and the failure is only
				// logged.
				model.refresh();
			} catch (CoreException e) {
				MCULoggerPlugin.logException(Activator.PLUGIN_ID, e, "Could not store the SVD file of " + project.getName()); //$NON-NLS-1$
			}
		}
	}
}
