/*
 * Shows each device by its friendly name; the list is the cache as read when the dialog is built,
 * so devices loaded later do not appear.
 */
package com.bralatro.jump.devices.ui.dialogs;

import com.bralatro.jump.devices.core.cache.JumpDevicesCacheManager;
import com.bralatro.jumpdesktop.platform.internal.base.devices.Device;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Picks one of the cached devices; the first is selected until setDevice selects another.
 */
public class JumpDevicesUISelectorDialog extends ListDialog {

	public JumpDevicesUISelectorDialog(Shell parent) {
		super(parent);
		setTitle("Select a device");
		setContentProvider(ArrayContentProvider.getInstance());
		setLabelProvider(LabelProvider.createTextProvider(device -> ((Device) device).getFriendlyName()));
		setInput(JumpDevicesCacheManager.getDevices());
		// limit(1) gives the first device, or no initial selection when the cache is empty.
		setInitialSelections(JumpDevicesCacheManager.getDevices().stream().limit(1).toArray());
	}

	public void setDevice(Device device) {
		// Needs the table viewer, which exists only once the dialog's contents are created.
		getTableViewer().setSelection(new StructuredSelection(device), true);
	}

	public Device getDevice() {
		return (Device) getResult()[0];
	}
}
