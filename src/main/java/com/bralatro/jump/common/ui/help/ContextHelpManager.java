/*
 * Ties a wizard page's control to a help context built from the page's plug-in id and its page
 * name.
 */
package com.bralatro.jump.common.ui.help;

import com.bralatro.jump.common.ui.wizards.pages.AbstractJumpWizardPage;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class ContextHelpManager {

	/**
	 * The help context of a page's control is "pluginId.pageName".
	 */
	public static void setContextHelp(Control control, AbstractJumpWizardPage page) {
		// Example: plug-in id p and page name n give the help context "p.n".
		PlatformUI.getWorkbench().getHelpSystem().setHelp(control,
				page.getPlugin().getPluginId() + "." + page.getName());
	}
}
