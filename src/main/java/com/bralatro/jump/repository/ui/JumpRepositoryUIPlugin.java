package com.bralatro.jump.repository.ui;

import com.bralatro.jump.repository.core.push.JumpRepositoryPushOperations;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * The repository's UI side: its push operations and whether the repository was tried yet.
 */
public class JumpRepositoryUIPlugin {

	private static final JumpRepositoryUIPlugin INSTANCE = new JumpRepositoryUIPlugin();
	private static final JumpRepositoryPushOperations PUSH_OPERATIONS = new JumpRepositoryPushOperations();

	private volatile boolean _repositoryInitializationAttempted;

	public static JumpRepositoryUIPlugin getDefault() {
		return INSTANCE;
	}

	/**
	 * The repository is reached through these operations, so handing them out counts as an attempt
	 * to reach it.
	 */
	public static JumpRepositoryPushOperations getPushOperations() {
		INSTANCE._repositoryInitializationAttempted = true;
		return PUSH_OPERATIONS;
	}

	public boolean hasRepositoryInitializationBeenAttempted() {
		return _repositoryInitializationAttempted;
	}

	public static IWorkbenchPage getActiveWorkbenchPage() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}
}
