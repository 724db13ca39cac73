package com.bralatro.jump.push.ui;

import com.bralatro.jump.common.ui.AbstractJumpCommonUIPlugin;
import com.bralatro.jumpdesktop.ui.JumpDesktopUIPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Preferences.IPropertyChangeListener;
import org.eclipse.core.runtime.Preferences.PropertyChangeEvent;
import org.eclipse.jface.preference.IPreferenceStore;

public class JumpPushUIPlugin extends AbstractJumpCommonUIPlugin {

	public static final String PLUGIN_ID = "com.bralatro.jump.push.ui";
	
	// The shared instance
	private static JumpPushUIPlugin plugin;

	public JumpPushUIPlugin() {
		plugin = this;
		setPluginId(PLUGIN_ID);
		setResourceBundle("com.bralatro.jump.push.ui.messages");
		
		// synchronize changes on push subscriptions
		// between the Push plugin and the Jump UI plugin
		JumpDesktopUIPlugin.getDefault().getPluginPreferences()
				.addPropertyChangeListener(new PushSubscriptionListener());
	}
	
	/**
	 * Copies push subscription keys from the Jump desktop UI preferences into this plugin's store,
	 * then resets them to default in the desktop preferences.
	 */
	private class PushSubscriptionListener implements IPropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			IPreferenceStore pushPreferenceStore = JumpPushUIPlugin.getDefault()
					.getPreferenceStore();

			// This prefix must match the one the preference page and RequestFeedJob use for
			// subscription keys.
			if (event.getProperty().startsWith("._pushSubscriptions.")) {

				// An empty value resets the key to its default instead of storing an empty
				// subscription.
				if (event.getNewValue().equals("")) {
					// The value can be empty when a subscription is removed
					pushPreferenceStore.setToDefault(event.getProperty());

				} else {
					// Removing and re-adding the listener prevents us from
					// getting into too much trouble with a circular listener
					Preferences prefs = JumpDesktopUIPlugin.getDefault()
							.getPluginPreferences();
					pushPreferenceStore.setValue(event.getProperty(),
							(String) event.getNewValue());
					// Detaching during the reset keeps this listener from handling the change
					// event that its own setToDefault fires.
					prefs.removePropertyChangeListener(this);
					prefs.setToDefault(event.getProperty());
					prefs.addPropertyChangeListener(this);
				}
			}
		}
	}

	public static JumpPushUIPlugin getDefault() {
		return plugin;
	}

}
