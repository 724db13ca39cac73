/*
 * Preference page that lists push subscriptions, stored as properties snippets under the
 * "._pushSubscriptions." prefix that RequestFeedJob scans for its notification channels, and holds
 * the feed refresh interval in minutes. Everything depends on the view-push-explorer permission:
 * without it the list and buttons are disabled and a message is shown. Add and edit run
 * AddOrEditPushSubscriptionWizard and turn its channel into a five-key snippet. Add and edit stay
 * disabled until the devices cache reports initialization through devicesInitialized.
 */
package com.bralatro.jump.push.ui.preferences.pages;

import com.bralatro.jump.common.core.initialization.IInitializationListener;
import com.bralatro.jump.common.core.initialization.InitializationListenerManager;
import com.bralatro.jump.common.ui.constants.IJumpCommonUIMainConstants;
import com.bralatro.jump.common.ui.preferences.pages.AbstractJumpPropertiesSnippetPreferencePage;
import com.bralatro.jump.common.ui.preferences.pages.AbstractJumpPropertiesSnippetPreferencePage.PropertiesSnippet;
import com.bralatro.jump.devices.core.cache.JumpDevicesCacheManager;
import com.bralatro.jump.push.ui.IPushUIPluginConstants;
import com.bralatro.jump.push.ui.JumpPushUIPlugin;
import com.bralatro.jump.push.ui.views.PushExplorer;
import com.bralatro.jump.push.ui.wizards.AddOrEditPushSubscriptionWizard;
import com.bralatro.jump.push.ui.wizards.AddOrEditPushSubscriptionWizardPage;
import com.bralatro.jump.user.core.security.JumpUserPermissionsManager.JumpUserPermission;
import com.bralatro.jump.user.ui.JumpUserUIPermissionsManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class JumpPushSubscriptionPreferencePage extends
		AbstractJumpPropertiesSnippetPreferencePage implements IInitializationListener {

	public JumpPushSubscriptionPreferencePage() {
		super(JumpPushUIPlugin.getDefault(), new boolean[] { false, false, false });
	}
	
	@Override
	protected Control createContents(Composite parent) {
		// The base class builds the table and buttons before this method sets their state.
		Control control = super.createContents(parent);
		
		if (JumpUserUIPermissionsManager.userHasPermission(JumpUserPermission.
				USER_PERMISSION_VIEW_PUSH_EXPLORER)) {
			loadFromPreferences();
			setMessage(null);
			initViewerInput();
			enableButtons(true);
			setEditAndDeleteEnablement();
			// Add and edit stay off until the devices cache manager, registered with below, calls
			// devicesInitialized.
			setAddAndEditEnablement(false);
			
			InitializationListenerManager.getInstance().
					addListener(JumpDevicesCacheManager.class, this);
			
		} else {
			// Without permission nothing is loaded and no initialization listener is registered.
			viewer.getControl().setEnabled(false);
			setAddAndEditEnablement(false);
			setEditAndDeleteEnablement(false);
			String msg = JumpPushUIPlugin.
					getDefault().getResourceBundleString(PushExplorer.class, "permission");
			setMessage(msg);
		}
		
		return control;
	}
	
	public void createFieldEditors() {
		if (JumpUserUIPermissionsManager.userHasPermission(JumpUserPermission.
				USER_PERMISSION_VIEW_PUSH_EXPLORER)) {
			// getInt returns 0 when no value or default is stored, so 60 minutes becomes the
			// default; a stored nonzero value is left as it is.
			if (getPreferenceStore().getInt(IPushUIPluginConstants.PREF_PUSH_SCHEDULE_DURATION) == 0) {
				getPreferenceStore().setDefault(IPushUIPluginConstants.PREF_PUSH_SCHEDULE_DURATION,
						IPushUIPluginConstants.DEFAULT_DURATION_MINS);
			}
			
			Group pushSettingsGroup = createGroup("pushSettings.label");

			IntegerFieldEditor ife = createIntegerFieldEditor(
					IPushUIPluginConstants.PREF_PUSH_SCHEDULE_DURATION, "scheduleKey.label",
					pushSettingsGroup);

			ife.setEmptyStringAllowed(false);
			// Accepts 1 to 1440 minutes, from one minute up to one day; any other value shows the
			// error message set below.
			ife.setValidRange(1, 1440);
			ife.setErrorMessage(JumpPushUIPlugin.getDefault().
							getResourceBundleString(this.getClass(), "pushSchedule.error.message"));

			resetGroupLayout(pushSettingsGroup);
		}

	}

	protected Preferences getListPluginPreferences() {
		return JumpPushUIPlugin.getDefault().getPluginPreferences();
	}

	protected void add(Shell shell) {
		AddOrEditPushSubscriptionWizard wizard = new AddOrEditPushSubscriptionWizard();
		WizardDialog dialog = new WizardDialog(getShell(), wizard);
		dialog.create();
		
		// Nothing is added if the wizard is cancelled.
		if (dialog.open() == WizardDialog.OK) {
			// submit to subscription store properties
			addChannel(wizard.getChannel());
			viewer.refresh();
		}
	}
	
	protected void delete() {
		// Only the first selected subscription is removed, and only from the in-memory list.
		PropertiesSnippet ps = (PropertiesSnippet) ((IStructuredSelection) viewer.
				getSelection()).getFirstElement();
		_propertySnippets.remove(ps);
		viewer.refresh();
	}
	
	protected void edit() {
		PropertiesSnippet ps = (PropertiesSnippet) ((IStructuredSelection) viewer.
				getSelection()).getFirstElement();
		
		// Only the three ids go to the wizard; the stored device names are rebuilt from the
		// channel the wizard returns.
		AddOrEditPushSubscriptionWizard wizard = new AddOrEditPushSubscriptionWizard(
				ps.getProperty(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[0]),
				ps.getProperty(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[1]),
				ps.getProperty(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[2]));

		WizardDialog dialog = new WizardDialog(getShell(), wizard);
		dialog.create();

		if (dialog.open() == WizardDialog.OK) {
			// submit to subscription store properties
			
			_propertySnippets.remove(ps);
			// The old snippet is removed only after OK, so cancelling keeps it; the edited entry
			// is added as a new snippet, not updated in place.
			addChannel(wizard.getChannel());
			viewer.refresh();
		}
	}
	
	/**
	 * Column order fixes the indexes getTextForColumn uses: 0 application, 1 reference device, 2
	 * target device; each is left aligned and 200 pixels wide.
	 */
	protected int[] getColumnAlignments() {
		return new int[] { SWT.LEFT, SWT.LEFT, SWT.LEFT };
	}

	protected String[] getColumnNameKeys() {
		return new String[] { "applicationName", "referenceDevice", "targetDevice" };
	}

	protected int[] getColumnWidths() {
		return new int[] { 200, 200, 200 };
	}

	protected String getListPreferencePrefixKey() {
		// Must match the prefix that RequestFeedJob.getNotificationChannelList filters on, or
		// saved subscriptions would never be polled.
		return "._pushSubscriptions.";
	}
	
	private void addChannel(AddOrEditPushSubscriptionWizardPage.Channel channel) {
		Map<String, String> props = new HashMap<String, String>();
		// Keys 0 to 2 hold the ids that RequestFeedJob sends; keys 3 and 4 hold the device names
		// that getTextForColumn shows.
		props.put(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[0], channel._application);
		props.put(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[1], channel._refDeviceId);
		props.put(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[2], channel._tarDeviceId);
		props.put(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[3], channel._refDeviceName);
		props.put(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[4], channel._tarDeviceName);
		addPropertySnippet(props);
	}
	
	@Override
	protected String getTextForColumn(Object element, int column) {
		PropertiesSnippet ps = (PropertiesSnippet) element;
		
		// Prefer the device names over the ids for the device columns
		if (column == 1) {
			// For example, a snippet with a reference device name shows that name in column 1; one
			// saved without names uses the inherited column text, which is the id.
			String refName = ps.getProperty(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[3]);
			
			if (refName != null) {
				return refName;
			}
		} else if (column == 2) {
			String tarName = ps.getProperty(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[4]);

			if (tarName != null) {
				return tarName;
			}
		}
		
		return super.getTextForColumn(element, column);
	}

	@Override
	public void userAuthenticated() {
	}

	@Override
	public void userSignedOut() {
	}

	@Override
	public void devicesInitialized() {
		// The listener is registered only when the user has permission, so this never enables
		// buttons without it; syncExec runs the widget calls on the UI thread and blocks the
		// caller until they finish.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				setAddAndEditEnablement(true);
				// Edit and delete follow the selection, so neither runs with no subscription selected.
				setEditAndDeleteEnablement();
			}
		});
	}
}
