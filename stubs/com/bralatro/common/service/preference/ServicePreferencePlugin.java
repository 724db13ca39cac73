package com.bralatro.common.service.preference;

/**
 * Sign-in stand-in: the signed-in organisation and user name come from the system properties
 * jump.organization and jump.username.
 */
public class ServicePreferencePlugin {

	public static ServicePreferencePlugin getServicePreference() {
		return new ServicePreferencePlugin();
	}

	public String getOrganization() {
		return System.getProperty("jump.organization");
	}

	public String getUsername() {
		return System.getProperty("jump.username");
	}
}
