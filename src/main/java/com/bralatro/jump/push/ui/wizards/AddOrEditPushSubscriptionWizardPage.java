/*
 * Builds the page where the user picks an application plus a reference device and a target device
 * for a push subscription. addWidgets lays out three rows and pre-fills each device combo from the
 * id given beforehand. It also schedules a background job whose listener posts a runnable to the
 * UI thread, and that runnable fills and enables the application combo. The page counts as
 * complete only while the application combo shows text. harvest turns the three choices into a
 * Channel, using a generic device wherever a combo has no Device attached.
 */
package com.bralatro.jump.push.ui.wizards;

import com.bralatro.application.dto.WireApplication;
import com.bralatro.jump.common.ui.constants.IJumpCommonUIMainConstants;
import com.bralatro.jump.common.ui.help.ContextHelpManager;
import com.bralatro.jump.common.ui.utils.JumpCommonUIImageUtils;
import com.bralatro.jump.common.ui.wizards.pages.AbstractJumpWizardPage;
import com.bralatro.jump.devices.ui.dialogs.JumpDevicesUISelectorDialog;
import com.bralatro.jump.devices.ui.dialogs.JumpDevicesUISelectorPredictor;
import com.bralatro.jump.push.ui.JumpPushUIPlugin;
import com.bralatro.jumpdesktop.platform.internal.base.devices.Device;
import com.bralatro.jumpdesktop.ui.jobs.GetApplicationsJob;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class AddOrEditPushSubscriptionWizardPage extends AbstractJumpWizardPage {
	
	private String _appName;
	private String _refDeviceId;
	private String _targetDeviceId;

	public AddOrEditPushSubscriptionWizardPage(String id, IDialogSettings settings, int textFieldLimit) {
		super(JumpPushUIPlugin.getDefault(), id, settings, textFieldLimit);
	}
	
	public void setApplicationName(String appName) {
		_appName = appName;
	}
	
	public void setReferenceDeviceId(String id) {
		_refDeviceId = id;
	}

	public void setTargetDeviceId(String id) {
		_targetDeviceId = id;
	}

	/**
	 * The setters must be called before this runs, because the application name and both device
	 * ids are read only here.
	 */
	@Override
	protected void addWidgets(Composite control) {
		
		((GridLayout) control.getLayout()).numColumns = 3;

		// App
		Combo appCombo = addComboField(control, IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[0], true, SWT.BORDER | SWT.READ_ONLY);
		this.setGrabExcessHorizontalSpace(appCombo);
		this.setHorizontalSpan(appCombo, 2);
		appCombo.setVisibleItemCount(20);
		appCombo.setFocus();
		// Stays disabled until the fetch job's runnable has added the application names and
		// enabled it.
		appCombo.setEnabled(false);


		
		// Ref device
		Combo combo = addComboField(control, IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[1], true, SWT.BORDER);
		Button button = addPushButton(
				control,
				IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[1] + ".button",
				"",
				new DeviceSelectionAdapter(combo));
		button.setImage(JumpCommonUIImageUtils.getImage(getClass(), "/icons-cache/add.png"));
		addControlModifyListener(combo);
		
		// Ref device name
		Device refDevice = JumpDevicesUISelectorPredictor.searchDevices(_refDeviceId);
		// An id that matches no device leaves the combo empty with no data, and harvest then
		// substitutes the generic device.
		if (refDevice!=null) {
			combo.setText(refDevice.getFriendlyName());
			combo.setData(refDevice);
		}
		JumpDevicesUISelectorPredictor.addDeviceSelectorPredictor(combo);
		
		
		// Target device
		combo = addComboField(control, IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[2], true, SWT.BORDER);
		button = addPushButton(
				control,
				IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[2] + ".button",
				"",
				new DeviceSelectionAdapter(combo));
		button.setImage(JumpCommonUIImageUtils.getImage(getClass(), "/icons-cache/add.png"));
		addControlModifyListener(combo);
		
		// Target device name
		Device targetDevice = JumpDevicesUISelectorPredictor.searchDevices(_targetDeviceId);
		if (targetDevice!=null) {
			combo.setText(targetDevice.getFriendlyName());
			combo.setData(targetDevice);
		}
		JumpDevicesUISelectorPredictor.addDeviceSelectorPredictor(combo);
		
		// setUser(false) keeps the fetch from being presented as a user-started job. The listener
		// is registered before schedule, so its done callback cannot be missed.
		GetApplicationsJob getAppsJob = new GetApplicationsJob();
		getAppsJob.addJobChangeListener(new FetchApplicationsJobListener(_appName, appCombo));
		getAppsJob.setUser(false);
		getAppsJob.schedule();
		
	}
	
	
	@Override
	protected void checkValidity(boolean displayErrorMessage) {
	}
	
	
	
	/**
	 * Lets the user choose a device in a dialog and attaches the chosen Device to the combo as
	 * data, which is what harvest reads.
	 */
	class DeviceSelectionAdapter extends SelectionAdapter {
		Combo _deviceCombo;
		public DeviceSelectionAdapter(Combo combo) {
			_deviceCombo = combo;
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {			
			JumpDevicesUISelectorDialog dialog = new JumpDevicesUISelectorDialog(getShell());
			dialog.create();
			// Opens the dialog on the device already attached to this combo, if there is one.
			if (_deviceCombo.getData()!=null)
				dialog.setDevice((Device) _deviceCombo.getData());
			if (dialog.open()==Dialog.OK) {
				_deviceCombo.setData(dialog.getDevice());
				_deviceCombo.setText(dialog.getDevice().getFriendlyName());
			}
			// Runs after Cancel as well; completeness depends only on the application combo, so a
			// device choice never changes it.
			setPageComplete(pageValid());
		}
	}
	
	
	
	public boolean canFinish() {
		return pageValid();
	}

	
	/**
	 * Devices are read from combo data rather than text, so a combo whose data is null yields the
	 * generic device even if a name is typed in it.
	 */
	public Object harvest() {
		
		String application = getControlText(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[0]);
		Device refDevice = (Device) getControl(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[1]).getData();
		Device tarDevice = (Device) getControl(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[2]).getData();
		
		if (refDevice==null)
			refDevice = JumpDevicesUISelectorPredictor.getGenericDevice();
		
		if (tarDevice==null)
			tarDevice = JumpDevicesUISelectorPredictor.getGenericDevice();

		return new Channel(application, refDevice, tarDevice);
	}
	
	
	/**
	 * The application combo is read-only, so its text stays empty until an item is selected, and
	 * the page stays incomplete until the fetch has filled and selected the list.
	 */
	public boolean pageValid() {
		String appName = getControlText(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[0]);
		return !appName.isEmpty();
	}
	
	
	@Override
	protected void setContextHelp() {
		ContextHelpManager.setContextHelp(getControl(), this);		
	}

	
	/**
	 * POJO.
	 */	
	public class Channel {
		/**
		 * Public fields are filled once by a constructor; the no-argument constructor leaves them
		 * all null.
		 */
		public String _application;
		public String _refDeviceName;
		public String _refDeviceId;
		public String _tarDeviceName;
		public String _tarDeviceId;
		
		public Channel() {}
		
		/**
		 * The arguments alternate id then name for each device, unlike the field order.
		 */
		public Channel(String application, String refDevId, String refDevName, String tarDevId, String tarDevName) {
			_application = application;
			_refDeviceId = refDevId;
			_refDeviceName = refDevName;
			_tarDeviceId = tarDevId;
			_tarDeviceName = tarDevName;
		}
		
		/**
		 * Both devices must be non-null, and harvest ensures that by substituting the generic
		 * device.
		 */
		public Channel(String application, Device refDev, Device tarDev) {
			_application = application;
			_refDeviceId = refDev.getDeviceId();
			_refDeviceName = refDev.getFriendlyName();
			_tarDeviceId = tarDev.getDeviceId();
			_tarDeviceName = tarDev.getFriendlyName();
		}
	}
	
	
	/**
	 * Carries the name to preselect and the combo to fill from the job thread to the runnable.
	 */
	private class FetchApplicationsJobListener extends JobChangeAdapter {
		
		private Combo _appCombo;
		private String _selectName;
		
		public FetchApplicationsJobListener(String selectName, Combo appCombo) {
			_selectName = selectName;
			_appCombo = appCombo;
		}
		
		@Override
		public void done(IJobChangeEvent e) {
			if (e.getResult().isOK()) {
				PopulateApplicationComboRunnable populateAppsRunnable = 
						new PopulateApplicationComboRunnable (
								((GetApplicationsJob)e.getJob()).getApps(),
								_selectName,
								_appCombo);
				// done() runs on the job's thread, and SWT widgets may only be touched on the UI
				// thread, so filling the combo is posted there. The display is not taken from the
				// shell, which is gone once the wizard was cancelled. If the job fails, the combo
				// stays empty and disabled, and the page never becomes valid.
				Display.getDefault().asyncExec(populateAppsRunnable);
			}
		}
	}
	
	
	/**
	 * Runs on the UI thread; it adds the names, picks the preselected entry and re-evaluates page
	 * completion.
	 */
	private class PopulateApplicationComboRunnable implements Runnable {
		
		private Collection<WireApplication> _apps;
		private Combo _appCombo;
		private String _selectName;
		
		public PopulateApplicationComboRunnable(Collection<WireApplication> apps, String selectName, Combo appCombo) {
			_apps = apps;
			_selectName = selectName;
			_appCombo = appCombo;
		}

		@Override
		public void run() {
			
			// A cancelled wizard has disposed the combo; there is nothing left to fill.
			if (_appCombo.isDisposed())
				return;
			
			// For example, with apps Alpha, beta and Gamma and the name BETA, the match at index 1
			// is selected. Without a match the first entry stays selected, and when several names
			// match, the last one wins.
			int selectIndex = 0;
			int index = 0;
			for (WireApplication app : _apps) {
				_appCombo.add(app.getName());
				if (StringUtils.equalsIgnoreCase(_selectName, app.getName()))
					selectIndex = index;
				index++;
			}
			_appCombo.setEnabled(true);
			// With no applications there is no item to select, so the text stays empty and the
			// page stays incomplete.
			_appCombo.select(selectIndex);
	
			// set initial status
			setPageComplete(pageValid());
		}
		
	}
	
	
}
