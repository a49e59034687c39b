// Stand-in for the analytics service: records and sends nothing.
package com.st.stm32cube.ide.mcu.analytics.core;

public class MCUAnalytics {

	public static void registerEvent(Object context, String event) {
	}
}
