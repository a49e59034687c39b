/*
 * NLS message holder whose static initializer fills each public static String field from the
 * properties bundle named by BUNDLE_NAME, matching each key to the field of the same name.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Resolves to messages.properties in this package, with locale variants; NLS gives a field
	 * with no matching key a placeholder text and reports it.
	 */
	private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.sfrview.ui.messages"; //$NON-NLS-1$
	public static String LSB;
	public static String MSB;
	public static String SfrView_ACCESS_PERMISSION;
	public static String SfrView_ACTION_CONFIGURE;
	public static String SfrView_ADDRESS;
	public static String SfrView_BASE_ADDRESS;
	public static String SfrView_BIT_FIELD;
	public static String SfrView_DESCRIPTION;
	public static String SfrView_DEVICE;
	public static String SfrView_DISABLE_CONDITION_INHIBITS_READING;
	public static String SfrView_IGNORE_SELECTION_CHANGED;
	public static String SfrView_PERIPHERAL;
	public static String SfrView_READ_ACTION;
	public static String SfrView_REFRESH_SVD_DATA;
	public static String SfrView_REGISTER;
	public static String SfrView_RESET_MASK;
	public static String SfrView_RESET_VALUE;
	public static String SfrView_SIZE;
	public static String SfrView_TOOLTIP_BIN;
	public static String SfrView_TOOLTIP_DECIMAL;
	public static String SfrView_TOOLTIP_FORCE_READ;
	public static String SfrView_TOOLTIP_HEX;
	public static String SfrView_VALUE;
	public static String SfrView_VERSION;
	public static String SvdConfigureAction_SELECT_PROJECT;
	public static String ValueColumnEditingSupport_INVALID_VALUE;
	public static String ValueColumnEditingSupport_INVALID_VALUE_MESSAGE;
	static {
		// Runs once when the class loads, so all fields are set before any of them is first read.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
