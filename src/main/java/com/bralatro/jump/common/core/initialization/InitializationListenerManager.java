package com.bralatro.jump.common.core.initialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps listeners per source class. When a source has initialized, its listeners are told once,
 * and a listener added after that is told at once.
 */
public class InitializationListenerManager {

	private static final InitializationListenerManager INSTANCE = new InitializationListenerManager();

	private final Map<Class<?>, List<IInitializationListener>> _listeners = new HashMap<Class<?>, List<IInitializationListener>>();
	private final Set<Class<?>> _initializedSources = new HashSet<Class<?>>();

	public static InitializationListenerManager getInstance() {
		return INSTANCE;
	}

	public void addListener(Class<?> source, IInitializationListener listener) {
		synchronized (this) {
			if (!_initializedSources.contains(source)) {
				_listeners.computeIfAbsent(source, key -> new ArrayList<IInitializationListener>()).add(listener);
				return;
			}
		}
		listener.devicesInitialized();
	}

	/**
	 * Called by a source once it has initialized; the device cache is the one source that tells.
	 */
	public void sourceInitialized(Class<?> source) {
		List<IInitializationListener> listeners;
		synchronized (this) {
			_initializedSources.add(source);
			listeners = _listeners.remove(source);
		}
		if (listeners != null) {
			for (IInitializationListener listener : listeners) {
				listener.devicesInitialized();
			}
		}
	}
}
