package com.bralatro.jump.common.ui.utils;

import com.bralatro.jump.common.ui.AbstractJumpCommonUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class JumpCommonUIMessageUtils {

	/**
	 * Opens an error dialog with the message under key, titled with the one under key + ".title".
	 */
	public static void openError(AbstractJumpCommonUIPlugin plugin, Class<?> owner, String key) {
		MessageDialog.openError(Display.getDefault().getActiveShell(),
				plugin.getResourceBundleString(owner, key + ".title"), plugin.getResourceBundleString(owner, key));
	}
}
