package com.bralatro.jump.common.ui.constants;

public interface IJumpCommonUIMainConstants {

	/**
	 * Keys of a push subscription: 0 to 2 are the application, reference device id and target
	 * device id, also the subscription table's column keys; 3 and 4 the two device names.
	 */
	public static final String[] PUSH_SUBSCRIPTION_COLUMN_KEYS = { "applicationName", "referenceDevice",
			"targetDevice", "referenceDeviceName", "targetDeviceName" };
}
