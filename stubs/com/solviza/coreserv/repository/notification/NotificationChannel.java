package com.solviza.coreserv.repository.notification;

/**
 * Stand-in for the repository server API's channel value: the application and the two devices
 * whose repository events a subscriber asks for.
 */
public class NotificationChannel {

	private String _applicationName;
	private String _referenceDeviceId;
	private String _targetDeviceId;

	public String getApplicationName() {
		return _applicationName;
	}

	public void setApplicationName(String applicationName) {
		_applicationName = applicationName;
	}

	public String getReferenceDeviceId() {
		return _referenceDeviceId;
	}

	public void setReferenceDeviceId(String referenceDeviceId) {
		_referenceDeviceId = referenceDeviceId;
	}

	public String getTargetDeviceId() {
		return _targetDeviceId;
	}

	public void setTargetDeviceId(String targetDeviceId) {
		_targetDeviceId = targetDeviceId;
	}
}
