/*
 * A jumplet result; it adds nothing to the shared result fields.
 */
package com.bralatro.jump.repository.core.search.model;

public class JumpRepositoryJumpletSearchResult extends JumpRepositoryAbstractSearchResult {

	public JumpRepositoryJumpletSearchResult(String id) {
		super(id);
	}
}
