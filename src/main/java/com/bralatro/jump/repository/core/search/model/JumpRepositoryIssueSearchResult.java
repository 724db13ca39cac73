/*
 * An issue result that also holds its jumplets; the push feed and the search view fill and read
 * this list in place.
 */
package com.bralatro.jump.repository.core.search.model;

import java.util.ArrayList;
import java.util.List;

public class JumpRepositoryIssueSearchResult extends JumpRepositoryAbstractSearchResult {

	private final List<JumpRepositoryJumpletSearchResult> _jumplets = new ArrayList<JumpRepositoryJumpletSearchResult>();

	public JumpRepositoryIssueSearchResult(String id) {
		super(id);
	}

	public List<JumpRepositoryJumpletSearchResult> getJumplets() {
		return _jumplets;
	}
}
