package com.bralatro.jump.common.core.initialization;

/**
 * Told when a part of the desktop it waits for is ready.
 */
public interface IInitializationListener {

	void userAuthenticated();

	void userSignedOut();

	void devicesInitialized();
}
