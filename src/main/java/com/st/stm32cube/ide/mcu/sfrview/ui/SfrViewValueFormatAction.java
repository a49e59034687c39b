/*
 * A radio-button action bound to one value-format code. When it becomes the checked choice, it
 * sets that format on the view.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import org.eclipse.jface.action.Action;

public class SfrViewValueFormatAction extends Action {

	private final int fFormat;
	private final SfrView fView;

	public SfrViewValueFormatAction(String text, int format, SfrView view) {
		super(text, AS_RADIO_BUTTON);
		fFormat = format;
		fView = view;
	}

	@Override
	public void run() {
		// Radio actions also run when they get unchecked.
		if (isChecked()) {
			fView.setValueFormat(fFormat);
		}
	}
}
