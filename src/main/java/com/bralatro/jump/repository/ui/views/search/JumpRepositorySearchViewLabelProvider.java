/*
 * Gives the search view's tree its text and icons. getText first unwraps a TreeNode to the value
 * it holds. A search result is then labelled by getName, and any other value by String.valueOf, so
 * a null value reads "null". getImageForSearchResult shows the issue icon for issue results and
 * the jumplet icon for every other result.
 */
package com.bralatro.jump.repository.ui.views.search;

import com.bralatro.jump.common.ui.utils.JumpCommonUIImageUtils;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryAbstractSearchResult;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryIssueSearchResult;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.graphics.Image;

/**
 * Labels the search view's tree nodes: a result by its name, a string node by its value.
 */
public class JumpRepositorySearchViewLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		Object value = element instanceof TreeNode ? ((TreeNode) element).getValue() : element;
		return value instanceof JumpRepositoryAbstractSearchResult ? ((JumpRepositoryAbstractSearchResult) value).getName()
				: String.valueOf(value);
	}

	/**
	 * The image is looked up relative to this class, from the icons-cache folder.
	 */
	protected Image getImageForSearchResult(JumpRepositoryAbstractSearchResult searchResult) {
		return JumpCommonUIImageUtils.getImage(JumpRepositorySearchViewLabelProvider.class,
				searchResult instanceof JumpRepositoryIssueSearchResult ? "/icons-cache/issue.png" : "/icons-cache/jumplet.png");
	}
}
