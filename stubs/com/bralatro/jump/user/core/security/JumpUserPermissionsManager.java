package com.bralatro.jump.user.core.security;

/**
 * Sign-in stand-in: the permissions a user can be granted.
 */
public class JumpUserPermissionsManager {

	public enum JumpUserPermission {
		USER_PERMISSION_VIEW_PUSH_EXPLORER
	}
}
