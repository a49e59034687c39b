/*
 * Action that rereads the current project's SVD file, then has the view read values for the
 * registers it shows.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;

import org.eclipse.jface.action.Action;

public class RefreshAction extends Action {

	private final SfrView fView;

	public RefreshAction(String text, SfrView view) {
		super(text);
		fView = view;
	}

	@Override
	public void run() {
		SfrRegisterModel.getInstance().refresh();
		fView.readDataForVisibleRegisters();
	}
}
