/*
 * Holds a device's id and friendly name; both are final and set only by the constructor.
 */
package com.bralatro.jumpdesktop.platform.internal.base.devices;

public class Device {

	private final String _deviceId;
	private final String _friendlyName;

	public Device(String deviceId, String friendlyName) {
		_deviceId = deviceId;
		_friendlyName = friendlyName;
	}

	public String getDeviceId() {
		return _deviceId;
	}

	public String getFriendlyName() {
		return _friendlyName;
	}
}
