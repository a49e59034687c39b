/*
 * A plain action that, when run, asks the owning SfrView to force a register read.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import org.eclipse.jface.action.Action;

public class SfrViewRdAction extends Action {

	private final SfrView fView;

	public SfrViewRdAction(String text, SfrView view) {
		super(text);
		fView = view;
	}

	@Override
	public void run() {
		fView.forceReadRegister();
	}
}
