/*
 * Runs a single-page wizard where the user picks an application and two devices for a push
 * subscription, and returns the choice as a Channel. The three-argument constructor seeds the
 * application name and device ids. addPages passes them to the page before it is added.
 * performFinish stores the harvested Channel, which the caller reads through getChannel once the
 * dialog has closed.
 */
package com.bralatro.jump.push.ui.wizards;

import com.bralatro.jump.push.ui.JumpPushUIPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class AddOrEditPushSubscriptionWizard extends Wizard implements INewWizard {
	
	private AddOrEditPushSubscriptionWizardPage _page;

	private AddOrEditPushSubscriptionWizardPage.Channel _channel;
	
	private String _appName;
	private String _refDeviceId;
	private String _targDeviceId;

	public AddOrEditPushSubscriptionWizard() {
		super();
		this.setWindowTitle("Jump Push");
	}
	
	public AddOrEditPushSubscriptionWizard(String appName, String refDeviceId, String targDeviceId) {
		super();
		_appName = appName;
		_refDeviceId = refDeviceId;
		_targDeviceId = targDeviceId;
		this.setWindowTitle("Jump Push");
	}


	@Override
	public boolean performFinish() {
		// Finish is accepted without further checks once the wizard lets it run.
		_channel = (AddOrEditPushSubscriptionWizardPage.Channel) _page.harvest();
		return true;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}
	

	@Override
	public void addPages() {
		_page = new AddOrEditPushSubscriptionWizardPage(
				"addEditSubcriptions",
				JumpPushUIPlugin.getDefault().getDialogSettings().getSection("wizardSettingsKey"),
				Text.LIMIT);
		
		_page.setApplicationName(_appName);
		_page.setReferenceDeviceId(_refDeviceId);
		_page.setTargetDeviceId(_targDeviceId);
		
		this.addPage(_page);
	}
	
	
	
	/**
	 * Null until performFinish has run, so a cancelled wizard yields null.
	 */
	public AddOrEditPushSubscriptionWizardPage.Channel getChannel() {
		return _channel;
	}
	
	
}
