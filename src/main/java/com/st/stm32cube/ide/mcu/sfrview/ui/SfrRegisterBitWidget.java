/*
 * Panel of toggle buttons, one per register bit, rebuilt on each call to showBitButtons. Buttons
 * show the register's current value and highlight the selected field's bits; clicking one asks the
 * view to write the value with that bit flipped. Its layout data is kept so setVisible can drop
 * the panel out of the layout.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * One toggle button per register bit, most significant first, 16 to a row.
 */
public class SfrRegisterBitWidget extends Composite {

	private final SfrView fView;
	private final GridData fGridData = new GridData(SWT.FILL, SWT.TOP, true, false);

	public SfrRegisterBitWidget(Composite parent, int style, SfrView view) {
		super(parent, style);
		fView = view;
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		setLayoutData(fGridData);
	}

	public void showBitButtons(SfrBitField bitField, SfrRegister register) {
		// Old buttons are disposed first, so each call starts from an empty panel.
		for (Control child : getChildren()) {
			child.dispose();
		}
		int bits = register.getSize() != null ? register.getSize().intValue() : 0;
		SfrHexOrDecimal value = register.getValue();
		boolean known = SfrViewHelper.hasValue(value);
		// Buttons are enabled only with a known value, a live debug context and a register that is
		// not read-only.
		boolean enabled = known && fView.inDebugContext() && !"RO".equals(register.getAccessPermission()); //$NON-NLS-1$
		// Without a bit field, lsb and msb are -1, so no bit is highlighted.
		int lsb = bitField != null ? bitField.getLsb().intValue() : -1;
		int msb = bitField != null ? bitField.getMsb().intValue() : -1;
		// At most 16 equal columns: a 32-bit register gives rows for bits 31 to 16 and 15 to 0,
		// and size 0 still gets one column.
		setLayout(new GridLayout(Math.max(1, Math.min(bits, 16)), true));
		for (int i = bits - 1; i >= 0; i--) {
			final int bit = i;
			Button button = new Button(this, SWT.TOGGLE);
			button.setText(Integer.toString(bit));
			button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			button.setSelection(known && ((value.longValue() >>> bit) & 1) == 1);
			button.setEnabled(enabled);
			if (bit >= lsb && bit <= msb) {
				button.setBackground(SWTResourceManager.getColor(SWT.COLOR_YELLOW));
			}
			button.addSelectionListener(SelectionListener.widgetSelectedAdapter(
					e -> fView.requestWriteRegister(register, value.longValue() ^ (1L << bit))));
		}
		getParent().layout(true, true);
	}

	@Override
	public void setVisible(boolean visible) {
		// A hidden widget takes no room in the parent's GridLayout.
		fGridData.exclude = !visible;
		super.setVisible(visible);
		getParent().layout(true, true);
	}
}
