package com.st.stm32cube.ide.mcu.sfrview.model;

/**
 * Told after the model has replaced its root. Listeners fetch the new tree from getInvisibleRoot.
 */
public interface ISfrRegisterModelListener {

	/**
	 * Called on the UI thread when the model has read a new SVD tree.
	 */
	void svdModelChanged();
}
