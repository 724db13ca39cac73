package com.bralatro.jump.common.ui;

import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.ILog;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

/**
 * Base of the desktop's UI plug-ins: an id, a resource bundle whose keys are "ClassSimpleName.key",
 * and the platform's error log.
 */
public abstract class AbstractJumpCommonUIPlugin extends AbstractUIPlugin {

	private String _pluginId;
	private ResourceBundle _resourceBundle;

	protected void setPluginId(String pluginId) {
		_pluginId = pluginId;
	}

	public String getPluginId() {
		return _pluginId;
	}

	protected void setResourceBundle(String baseName) {
		_resourceBundle = ResourceBundle.getBundle(baseName, Locale.getDefault(), getClass().getClassLoader());
	}

	public String getResourceBundleString(Class<?> owner, String key) {
		return _resourceBundle.getString(owner.getSimpleName() + "." + key);
	}

	/**
	 * Writes an error entry to the platform log, which the Error Log view shows.
	 */
	public static void printToErrorLog(Bundle bundle, Exception e, String message) {
		ILog.of(bundle).error(message, e);
	}
}
