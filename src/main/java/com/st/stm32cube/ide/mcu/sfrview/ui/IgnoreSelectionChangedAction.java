/*
 * Check-box action whose checked state means ignore: checking it turns off the model's following
 * of the workbench selection.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;

import org.eclipse.jface.action.Action;

public class IgnoreSelectionChangedAction extends Action {

	public IgnoreSelectionChangedAction(String text) {
		super(text, AS_CHECK_BOX);
	}

	@Override
	public void run() {
		SfrRegisterModel.getInstance().setHandleSelectionChangedEvents(!isChecked());
	}
}
