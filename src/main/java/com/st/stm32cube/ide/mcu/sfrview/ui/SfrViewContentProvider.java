/*
 * Supplies the SFR tree viewer with its structure. A register model given as input yields the
 * children of its invisible root as the top-level elements. Every SfrTreeNode answers its
 * children, parent and whether it has children from its own links. Any other object has no
 * children and no parent.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrTreeNode;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class SfrViewContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		return inputElement instanceof SfrRegisterModel ? getChildren(((SfrRegisterModel) inputElement).getInvisibleRoot()) : new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return parentElement instanceof SfrTreeNode ? ((SfrTreeNode) parentElement).getChildren().toArray() : new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		SfrTreeNode parent = element instanceof SfrTreeNode ? ((SfrTreeNode) element).getParent() : null;
		// The invisible root (the only node without a parent) is not shown: devices are roots.
		return parent != null && parent.getParent() != null ? parent : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof SfrTreeNode && !((SfrTreeNode) element).getChildren().isEmpty();
	}
}
