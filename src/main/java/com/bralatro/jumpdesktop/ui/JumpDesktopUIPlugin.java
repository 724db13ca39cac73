/*
 * The constructor stores the instance in a static field that getDefault returns. start runs the
 * platform's start before loading the device cache.
 */
package com.bralatro.jumpdesktop.ui;

import com.bralatro.jump.devices.core.cache.JumpDevicesCacheManager;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The desktop's own plug-in; starting it starts loading the device cache.
 */
public class JumpDesktopUIPlugin extends AbstractUIPlugin {

	private static JumpDesktopUIPlugin plugin;

	public JumpDesktopUIPlugin() {
		// getDefault returns null until the framework has constructed the plug-in.
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		JumpDevicesCacheManager.load();
	}

	public static JumpDesktopUIPlugin getDefault() {
		return plugin;
	}
}
