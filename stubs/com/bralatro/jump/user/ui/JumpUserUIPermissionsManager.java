package com.bralatro.jump.user.ui;

import com.bralatro.jump.user.core.security.JumpUserPermissionsManager.JumpUserPermission;

import java.util.Arrays;

/**
 * Sign-in stand-in: the signed-in user holds the permissions named, comma-separated, in the
 * system property jump.permissions.
 */
public class JumpUserUIPermissionsManager {

	public static boolean userHasPermission(JumpUserPermission permission) {
		return Arrays.asList(System.getProperty("jump.permissions", "").split(",")).contains(permission.name());
	}
}
