package com.torlelin.device.android;

/**
 * Special properties read on Android connections, such as device carrier
 * and IMEI.
 */
public enum UiAutomatorDeviceProp {
	SIM_SERIAL_NUMBER("simNumber"), NETWORK_OPERATOR_NAME("operatorName"), NETWORK_OPERATOR_ID("operatorID"), IMEI("imei");

	private final String name;

	UiAutomatorDeviceProp(final String name) {
		this.name = name;
	}

	/**
	 * Returns the property key, e.g. IMEI gives "imei", not the constant name.
	 */
	public String get() {
		return name;
	}
}
