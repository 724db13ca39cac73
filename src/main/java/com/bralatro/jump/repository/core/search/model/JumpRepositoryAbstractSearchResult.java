package com.bralatro.jump.repository.core.search.model;

import java.time.Instant;
import java.util.EnumSet;
import java.util.Set;

/**
 * A repository item found by a search or fed by push events.
 */
public abstract class JumpRepositoryAbstractSearchResult {

	public enum PushEventType {
		CREATE, UPDATE, DELETE
	}

	private final String _id;
	private String _name;
	private String _application;
	private String _referenceDeviceId;
	private String _targetDeviceId;
	private Instant _time;
	private final Set<PushEventType> _pushEventTypes = EnumSet.noneOf(PushEventType.class);

	protected JumpRepositoryAbstractSearchResult(String id) {
		_id = id;
	}

	/**
	 * Takes in a push event of this item, given oldest first: the latest gives the name, origin and
	 * time, and the event types gather.
	 */
	public void addPushEvent(String name, String application, String referenceDeviceId, String targetDeviceId,
			Instant time, PushEventType type) {
		_name = name;
		_application = application;
		_referenceDeviceId = referenceDeviceId;
		_targetDeviceId = targetDeviceId;
		_time = time;
		_pushEventTypes.add(type);
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getApplication() {
		return _application;
	}

	public String getReferenceDeviceId() {
		return _referenceDeviceId;
	}

	public String getTargetDeviceId() {
		return _targetDeviceId;
	}

	public Instant getTime() {
		return _time;
	}

	public boolean isPushNode() {
		return !_pushEventTypes.isEmpty();
	}

	public Set<PushEventType> getPushEventTypes() {
		return _pushEventTypes;
	}
}
