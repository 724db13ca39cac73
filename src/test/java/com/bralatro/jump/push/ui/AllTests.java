package com.bralatro.jump.push.ui;

import static org.junit.Assert.assertTrue;

import com.bralatro.jump.push.ui.preferences.pages.JumpPushSubscriptionPreferencePageTest;
import com.bralatro.jump.push.ui.views.PushExplorerTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the tests on the UI thread of the started workbench, prints "N passed, N failed" and
 * closes the workbench. The test fragment starts it through org.eclipse.ui.startup.
 */
public class AllTests implements IStartup {

	@Override
	public void earlyStartup() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			Result result = new JUnitCore().run(PushExplorerTest.class, JumpPushSubscriptionPreferencePageTest.class);
			for (Failure failure : result.getFailures()) {
				System.out.println("FAILED " + failure.getTestHeader() + "\n" + failure.getTrace());
			}
			System.out.println(result.getRunCount() - result.getFailureCount() + " passed, " + result.getFailureCount() + " failed");
			PlatformUI.getWorkbench().close();
		});
	}

	/**
	 * Runs the UI's events until the condition holds, for at most 20 s.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (!Display.getCurrent().readAndDispatch()) {
				LockSupport.parkNanos(10000000);
			}
		}
	}

	/**
	 * Gives the repository server stand-in the organisation "tests" with these events.
	 */
	public static void serve(String... events) throws Exception {
		Path organization = Files.createDirectories(Paths.get(System.getProperty("jump.server.dir"), "tests"));
		Files.write(organization.resolve("events.csv"), Arrays.asList(events));
		Files.write(organization.resolve("applications.txt"), Arrays.asList("Checkout", "Wallet"));
		System.setProperty("jump.organization", "tests");
	}

	/**
	 * Stores the subscriptions, each "application,reference device id,target device id", as the
	 * preference page does, in place of the stored ones.
	 */
	public static void subscribe(String... channels) {
		Preferences prefs = JumpPushUIPlugin.getDefault().getPluginPreferences();
		for (String key : prefs.propertyNames()) {
			if (key.startsWith("._pushSubscriptions.")) {
				prefs.setToDefault(key);
			}
		}
		for (int i = 0; i < channels.length; i++) {
			String[] ids = channels[i].split(",");
			prefs.setValue("._pushSubscriptions." + i, "applicationName=" + ids[0] + "\nreferenceDevice=" + ids[1] + "\ntargetDevice=" + ids[2]);
		}
	}

	/**
	 * The first control of the type under root; a button also by its text, when one is given.
	 */
	public static <T extends Control> T find(Control root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || text.equals(((Button) root).getText()))) {
			return type.cast(root);
		}
		for (Control child : root instanceof Composite ? ((Composite) root).getChildren() : new Control[0]) {
			T found = find(child, type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
