/*
 * Renders one column of the SFR tree per instance. Column 0 shows the node name, and column 1
 * shows the register address or the peripheral base address in hex. Any other column shows the
 * value of a register or bit field, formatted by the view's current value format. Tooltips show
 * the node description, and registers whose address the view marks as forced-read are drawn in
 * blue.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrPeripheral;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrTreeNode;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public class SfrViewLabelProvider extends ColumnLabelProvider {

	private final SfrView fView;
	private final int fColumn;

	public SfrViewLabelProvider(SfrView view, int column) {
		fView = view;
		fColumn = column;
	}

	@Override
	public String getText(Object element) {
		if (fColumn == 0) {
			return element instanceof SfrTreeNode ? ((SfrTreeNode) element).getName() : ""; //$NON-NLS-1$
		}
		if (fColumn == 1) {
			if (element instanceof SfrRegister) {
				return ((SfrRegister) element).getAddress().hexString();
			}
			return element instanceof SfrPeripheral ? ((SfrPeripheral) element).getBaseAddress().hexString() : ""; //$NON-NLS-1$
		}
		SfrHexOrDecimal value = SfrViewHelper.getValue(element);
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		// Markers such as NO_VALUE or DISABLE_CONDITION_VALUE are shown by their own text rather
		// than as a number.
		if (!SfrViewHelper.hasValue(value)) {
			return value.toString();
		}
		// Formats as in SfrView: 0 hex, 3 decimal, 2 binary.
		switch (fView.getValueFormat()) {
		case 3:
			return Long.toString(value.longValue());
		case 2:
			return "0b" + Long.toBinaryString(value.longValue()); //$NON-NLS-1$
		// Any format code other than 3 or 2, including 0, falls back to hex.
		default:
			return value.hexString();
		}
	}

	@Override
	public String getToolTipText(Object element) {
		return element instanceof SfrTreeNode ? ((SfrTreeNode) element).getDescription() : null;
	}

	@Override
	public Color getForeground(Object element) {
		if (element instanceof SfrRegister && fView.isForcedReadAddress(((SfrRegister) element).getAddress())) {
			return SWTResourceManager.getColor(SWT.COLOR_BLUE);
		}
		return null;
	}
}
