/*
 * Reacts to tree selections: any model node has its details shown, and a register or a bit field
 * of a register shows the bit buttons and the read button; anything else hides both.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrTreeNode;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class SfrTreeSelectionListener extends SelectionAdapter {

	private final SfrView fView;

	public SfrTreeSelectionListener(SfrView view) {
		fView = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Object data = e.item != null ? e.item.getData() : null;
		if (data instanceof SfrTreeNode) {
			fView.showDetails((SfrTreeNode) data);
		}
		SfrBitField bitField = data instanceof SfrBitField ? (SfrBitField) data : null;
		// For a bit field, the buttons belong to its parent register, with the field passed so its
		// bits are highlighted.
		Object register = bitField != null ? bitField.getParent() : data;
		if (register instanceof SfrRegister) {
			fView.showBitButtons(true, bitField, (SfrRegister) register);
			fView.showRdButton(true);
		} else {
			fView.showBitButtons(false, null, null);
			fView.showRdButton(false);
		}
	}
}
