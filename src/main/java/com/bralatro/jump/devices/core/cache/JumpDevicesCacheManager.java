/*
 * Loads the device service's list in a system job, then tells the initialization listeners that
 * wait on this class; until then, readers get an empty list.
 */
package com.bralatro.jump.devices.core.cache;

import com.bralatro.jump.common.core.initialization.InitializationListenerManager;
import com.bralatro.jump.server.DeviceService;
import com.bralatro.jumpdesktop.platform.internal.base.devices.Device;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Holds the devices of the device service, loaded once in the background.
 */
public class JumpDevicesCacheManager {

	/**
	 * Declared volatile so that other threads see the list the job sets.
	 */
	private static volatile List<Device> _devices = Collections.emptyList();

	public static void load() {
		Job job = Job.create("Loading devices", monitor -> {
			try {
				_devices = DeviceService.getDevices();
			} catch (IOException e) {
				// On failure the job ends with an error status, and listeners are not told.
				throw new CoreException(Status.error("Unable to load the devices", e));
			}
			InitializationListenerManager.getInstance().sourceInitialized(JumpDevicesCacheManager.class);
		});
		job.setSystem(true);
		job.schedule();
	}

	public static List<Device> getDevices() {
		return _devices;
	}
}
