package com.bralatro.application.dto;

/**
 * Stand-in for the server API's application value.
 */
public class WireApplication {

	private final String _name;

	public WireApplication(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
