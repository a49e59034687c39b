/*
 * Makes the value column editable through one shared text cell editor. Registers and bit fields
 * that are not read-only can be edited while the view is in a debug context. An edit starts from
 * the hex value and is parsed as hex or decimal. Each accepted edit becomes a whole-register write
 * request, with a bit field merged into its parent register's value.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;

public class ValueColumnEditingSupport extends EditingSupport {

	private final SfrView fView;
	private final TextCellEditor fEditor;

	public ValueColumnEditingSupport(TreeViewer viewer, SfrView view) {
		super(viewer);
		fView = view;
		fEditor = new TextCellEditor(viewer.getTree());
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return fEditor;
	}

	@Override
	protected boolean canEdit(Object element) {
		String access = element instanceof SfrRegister ? ((SfrRegister) element).getAccessPermission()
				: element instanceof SfrBitField ? ((SfrBitField) element).getAccessPermission() : null;
		// A node with no access string counts as writable; only the exact string RO blocks
		// editing.
		return (element instanceof SfrRegister || element instanceof SfrBitField) && !"RO".equals(access) && fView.inDebugContext(); //$NON-NLS-1$
	}

	@Override
	protected Object getValue(Object element) {
		SfrHexOrDecimal value = SfrViewHelper.getValue(element);
		return SfrViewHelper.hasValue(value) ? value.hexString() : ""; //$NON-NLS-1$
	}

	@Override
	protected void setValue(Object element, Object value) {
		String text = ((String) value).trim();
		long v;
		try {
			// Text such as 1F, without the 0x prefix, fails to parse, so the error dialog is shown
			// and nothing is written.
			v = SfrHexOrDecimal.fromString(text).longValue();
		} catch (NumberFormatException e) {
			fView.showErrorDialog(Messages.ValueColumnEditingSupport_INVALID_VALUE, NLS.bind(Messages.ValueColumnEditingSupport_INVALID_VALUE_MESSAGE, text));
			return;
		}
		if (element instanceof SfrRegister) {
			fView.requestWriteRegister((SfrRegister) element, v);
		} else if (element instanceof SfrBitField && ((SfrBitField) element).getParent() instanceof SfrRegister) {
			SfrBitField bitField = (SfrBitField) element;
			SfrRegister reg = (SfrRegister) bitField.getParent();
			// The other bits keep the register's value, zero when it is unknown (write-only).
			long regValue = SfrViewHelper.hasValue(reg.getValue()) ? reg.getValue().longValue() : 0;
			int lsb = bitField.getLsb().intValue();
			// Example for a field with lsb 2 and msb 3: the mask is (1<<2)-1 = 3. Writing 1 into
			// 0xA800000E first clears bits 2..3, giving 0xA8000002. It then ORs in 1<<2, giving
			// 0xA8000006. The v & mask step drops any bits wider than the field.
			long mask = (1L << (bitField.getMsb().intValue() - lsb + 1)) - 1;
			fView.requestWriteRegister(reg, (regValue & ~(mask << lsb)) | ((v & mask) << lsb));
		}
	}
}
