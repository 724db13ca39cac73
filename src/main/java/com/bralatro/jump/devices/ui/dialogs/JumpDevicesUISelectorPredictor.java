package com.bralatro.jump.devices.ui.dialogs;

import com.bralatro.jump.devices.core.cache.JumpDevicesCacheManager;
import com.bralatro.jumpdesktop.platform.internal.base.devices.Device;

import org.eclipse.swt.widgets.Combo;

/**
 * Finds cached devices by id or by a typed name.
 */
public class JumpDevicesUISelectorPredictor {

	/**
	 * Stands for any device in a subscription.
	 */
	private static final Device GENERIC_DEVICE = new Device("*", "Any device");

	public static Device getGenericDevice() {
		return GENERIC_DEVICE;
	}

	public static Device searchDevices(String deviceId) {
		for (Device device : JumpDevicesCacheManager.getDevices()) {
			if (device.getDeviceId().equals(deviceId)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Lists the device names in the combo and keeps as its data the device that the typed text
	 * names: the one of that name, else the first whose name starts with it, ignoring case; none
	 * when the text is empty or names no device.
	 */
	public static void addDeviceSelectorPredictor(Combo combo) {
		for (Device device : JumpDevicesCacheManager.getDevices()) {
			combo.add(device.getFriendlyName());
		}
		combo.addModifyListener(event -> {
			String typed = combo.getText().toLowerCase();
			if (combo.getData() instanceof Device && ((Device) combo.getData()).getFriendlyName().toLowerCase().equals(typed)) {
				return;
			}
			Device found = null;
			for (Device device : JumpDevicesCacheManager.getDevices()) {
				String name = device.getFriendlyName().toLowerCase();
				if (!typed.isEmpty() && name.startsWith(typed) && (found == null || name.equals(typed))) {
					found = device;
				}
			}
			combo.setData(found);
		});
	}
}
