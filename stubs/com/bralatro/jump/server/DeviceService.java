package com.bralatro.jump.server;

import com.bralatro.jumpdesktop.platform.internal.base.devices.Device;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the device service: devices.properties in the folder named by the system property
 * jump.server.dir, one "device id = friendly name" a line.
 */
public class DeviceService {

	public static List<Device> getDevices() throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("jump.server.dir"), "devices.properties"))) {
			properties.load(reader);
		}
		List<Device> devices = new ArrayList<Device>();
		for (String id : properties.stringPropertyNames()) {
			devices.add(new Device(id, properties.getProperty(id)));
		}
		devices.sort(Comparator.comparing(Device::getFriendlyName));
		return devices;
	}
}
