/*
 * Tests the push subscription preference page inside a real preference dialog. Before each test,
 * organisation "tests" is served with no events, the stored subscriptions are cleared, and the
 * test waits for the device cache. openPage opens the dialog without blocking, so the test keeps
 * control. The wizard's own event loop blocks, so inWizard arms a UI timer that drives the wizard
 * before it runs the opener. The tests cover storing only on OK, cancelling early, gating Add on
 * the devices, the poll interval range and moving subscriptions out of the desktop's node.
 */
package com.bralatro.jump.push.ui.preferences.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralatro.jump.common.core.initialization.InitializationListenerManager;
import com.bralatro.jump.common.ui.constants.IJumpCommonUIMainConstants;
import com.bralatro.jump.common.ui.preferences.pages.AbstractJumpPropertiesSnippetPreferencePage;
import com.bralatro.jump.devices.core.cache.JumpDevicesCacheManager;
import com.bralatro.jump.push.ui.AllTests;
import com.bralatro.jump.push.ui.IPushUIPluginConstants;
import com.bralatro.jump.push.ui.JumpPushUIPlugin;
import com.bralatro.jump.push.ui.wizards.AddOrEditPushSubscriptionWizardPage;
import com.bralatro.jumpdesktop.ui.JumpDesktopUIPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JumpPushSubscriptionPreferencePageTest {

	/**
	 * The first three keys name the wizard's application, reference device and target device
	 * combos. The two friendly device names follow, as stored() shows.
	 */
	private static final String[] KEYS = IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS;

	private final Preferences prefs = JumpPushUIPlugin.getDefault().getPluginPreferences();
	private PreferenceDialog dialog;
	private JumpPushSubscriptionPreferencePage page;

	@Before
	public void serve() throws Exception {
		AllTests.serve();
		AllTests.subscribe();
		// Add stays disabled until the device cache has been initialised (see
		// addWaitsForTheDevices), so the test waits for devices first.
		AllTests.waitFor(() -> !JumpDevicesCacheManager.getDevices().isEmpty());
	}

	@After
	public void closeDialog() {
		if (dialog != null) {
			dialog.close();
		}
	}

	@Test
	public void addedEditedAndDeletedSubscriptionsAreStoredOnOkOnly() throws Exception {
		openPage();
		// The typed texts pick combo entries: "pix" becomes Pixel 7, and the empty target becomes
		// Any device, as the row check below shows.
		inWizard(() -> page.add(page.getShell()), "Wallet", "pix", "");
		TableItem row = AllTests.find(page.getControl(), Table.class, null).getItem(0);
		assertEquals("Wallet Pixel 7 Any device", row.getText(0) + " " + row.getText(1) + " " + row.getText(2));
		page.performOk();
		// The stored values hold device ids, with * for any device, followed by the friendly
		// names.
		assertEquals("[Wallet, pixel-7, *, Pixel 7, Any device]", stored().toString());
		dialog.close();
		openPage();
		AllTests.find(page.getControl(), Table.class, null).setSelection(0);
		// A null choice leaves that combo as it was, so only the target device changes.
		inWizard(page::edit, null, null, "galaxy");
		page.performOk();
		assertEquals("[Wallet, pixel-7, galaxy-s23, Pixel 7, Galaxy S23]", stored().toString());
		AllTests.find(page.getControl(), Table.class, null).setSelection(0);
		page.delete();
		dialog.close();
		// The delete was never confirmed with OK, so closing the dialog keeps the subscription's
		// five values.
		assertEquals(5, stored().size());
		openPage();
		AllTests.find(page.getControl(), Table.class, null).setSelection(0);
		page.delete();
		page.performOk();
		// Confirmed with OK, the delete leaves no subscription key, so stored() is empty.
		assertEquals(0, stored().size());
	}

	@Test
	public void cancellingTheWizardBeforeItsApplicationsArriveLogsNoError() {
		openPage();
		List<String> logged = new ArrayList<String>();
		ILogListener log = (status, plugin) -> logged.add(status.toString());
		Display display = Display.getCurrent();
		// After 100 ms, presses Cancel on any wizard that is open, whether or not its applications
		// have arrived.
		display.timerExec(100, () -> {
			for (Shell shell : display.getShells()) {
				if (shell.getData() instanceof WizardDialog) {
					AllTests.find(shell, Button.class, IDialogConstants.CANCEL_LABEL).notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		// Suspending the job manager holds back the applications fetch, so the wizard is still
		// waiting for it when it is cancelled.
		Job.getJobManager().suspend();
		Platform.addLogListener(log);
		try {
			page.add(page.getShell());
			// Resumed only after the wizard has closed; the 2 s of event dispatch give the late
			// result time to arrive, and any error it logs is caught.
			Job.getJobManager().resume();
			long end = System.currentTimeMillis() + 2000;
			AllTests.waitFor(() -> System.currentTimeMillis() > end);
		} finally {
			// Resumed again here so that a failure can't leave jobs suspended for the later tests.
			Job.getJobManager().resume();
			Platform.removeLogListener(log);
		}
		assertEquals("[]", logged.toString());
	}

	@Test
	public void addWaitsForTheDevices() throws Exception {
		// Clearing the private set of initialised sources makes the page treat the device cache as
		// not yet loaded.
		Field field = InitializationListenerManager.class.getDeclaredField("_initializedSources");
		field.setAccessible(true);
		((Set<?>) field.get(InitializationListenerManager.getInstance())).clear();
		openPage();
		Button add = AllTests.find(page.getControl(), Button.class, "&Add...");
		assertFalse(add.isEnabled());
		// The notice enables Add at once, with no event dispatch in between.
		InitializationListenerManager.getInstance().sourceInitialized(JumpDevicesCacheManager.class);
		assertTrue(add.isEnabled());
	}

	@Test
	public void pollIntervalTakesOneMinuteToOneDay() {
		openPage();
		Text interval = AllTests.find(page.getControl(), Text.class, null);
		// 0 and 1441 lie just outside the accepted 1 to 1440 minutes.
		for (String refused : new String[] { "0", "1441" }) {
			interval.setText(refused);
			// The page validates on KeyUp, which setText doesn't send.
			interval.notifyListeners(SWT.KeyUp, new Event());
			assertFalse(page.isValid());
			assertEquals(JumpPushUIPlugin.getDefault().getResourceBundleString(page.getClass(), "pushSchedule.error.message"),
					page.getErrorMessage());
		}
		interval.setText("15");
		interval.notifyListeners(SWT.KeyUp, new Event());
		assertTrue(page.performOk());
		// Stored in minutes, so 15 reads back as 15.
		assertEquals(15, JumpPushUIPlugin.getDefault().getPreferenceStore().getInt(IPushUIPluginConstants.PREF_PUSH_SCHEDULE_DURATION));
	}

	@Test
	public void subscriptionSetInTheDesktopPreferencesMovesToThePushStore() {
		// written to the desktop's node as a preference import does
		InstanceScope.INSTANCE.getNode("com.bralatro.jumpdesktop.ui").put("._pushSubscriptions.7", "applicationName=Wallet");
		// The value is readable from the push plug-in's preferences at once, with no save or wait,
		// and the desktop's preferences no longer contain it.
		assertEquals("applicationName=Wallet", prefs.getString("._pushSubscriptions.7"));
		assertFalse(JumpDesktopUIPlugin.getDefault().getPluginPreferences().contains("._pushSubscriptions.7"));
	}

	private void openPage() {
		// A null shell leaves the dialog without a parent; the page id makes the subscriptions
		// page the selected one.
		dialog = PreferencesUtil.createPreferenceDialogOn(null, IPushUIPluginConstants.JUMP_PUSH_SUBCRIPTIONS_PREF_ID, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		page = (JumpPushSubscriptionPreferencePage) dialog.getSelectedPage();
	}

	/**
	 * Runs opener, which opens the wizard; once the wizard's applications are in, chooses what is
	 * given and presses Finish.
	 */
	private static void inWizard(Runnable opener, String application, String referenceDevice, String targetDevice) {
		Display display = Display.getCurrent();
		// Re-arms itself every 100 ms until an open wizard has a complete page. It then fills the
		// combos, presses Finish once and stops.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof WizardDialog && ((WizardDialog) shell.getData()).getCurrentPage().isPageComplete()) {
						AddOrEditPushSubscriptionWizardPage wizardPage = (AddOrEditPushSubscriptionWizardPage) ((WizardDialog) shell.getData()).getCurrentPage();
						String[] choices = { application, referenceDevice, targetDevice };
						for (int i = 0; i < 3; i++) {
							if (choices[i] != null) {
								((Combo) wizardPage.getControl(KEYS[i])).setText(choices[i]);
							}
						}
						AllTests.find(shell, Button.class, IDialogConstants.FINISH_LABEL).notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		// Runs last, because opening the wizard blocks until the timer has pressed Finish.
		opener.run();
	}

	/**
	 * The values of the one stored subscription under the column keys; none when nothing is stored.
	 */
	private List<String> stored() throws Exception {
		List<String> values = new ArrayList<String>();
		for (String key : prefs.propertyNames()) {
			if (key.startsWith("._pushSubscriptions.")) {
				// Each value is a properties snippet with one "key=value" per line. A column
				// missing from it adds null, and two subscriptions would give ten values.
				Properties properties = AbstractJumpPropertiesSnippetPreferencePage.getPropertiesFromString(prefs.getString(key));
				for (String column : KEYS) {
					values.add(properties.getProperty(column));
				}
			}
		}
		return values;
	}
}
