/*
 * Builds a view with a subclass's input section above a horizontal sash, with results on the left
 * and a read-only details pane on the right. The subclass makes the results control in
 * initResultControl and fills the toolbar through makeActions. updateSearchResults turns a result
 * list into tree nodes. Selecting a result node writes its fields to the details pane.
 */
package com.bralatro.jump.repository.ui.views.search;

import com.bralatro.jump.repository.core.search.model.JumpRepositoryAbstractSearchResult;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryIssueSearchResult;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * A view of repository results: a tree of results beside a pane with the selected one's details.
 */
public abstract class JumpRepositorySearchView extends ViewPart {

	/**
	 * The node that holds the jumplets whose issue is not among the results.
	 */
	private static final String OTHER_JUMPLETS = "Jumplets";

	protected boolean showRelevance = true;

	/**
	 * Filled by makeActions; they make the view's toolbar.
	 */
	protected final List<IAction> toolbarActions = new ArrayList<IAction>();

	private Composite _resultsComposite;
	private TreeViewer _viewer;
	private Text _details;

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout());
		// The input section comes first, so it sits above the sash in the one-column grid.
		createUserInputSection(parent);
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		_resultsComposite = new Composite(sash, SWT.NONE);
		FillLayout layout = new FillLayout();
		layout.marginWidth = layout.marginHeight = getResultsCompositeMargin();
		_resultsComposite.setLayout(layout);
		// Should call createTreeControl, since _viewer is set only there and the selection, pane
		// and focus methods read it.
		initResultControl();
		_details = new Text(sash, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		// makeActions runs before the loop, so the list it fills reaches the toolbar.
		makeActions();
		for (IAction action : toolbarActions) {
			getViewSite().getActionBars().getToolBarManager().add(action);
		}
		// Runs last, once every control exists.
		refreshTop();
		initSelection();
	}

	protected abstract void createUserInputSection(Composite parent);

	protected abstract int getResultsCompositeMargin();

	protected abstract void initResultControl();

	protected abstract void refreshTop();

	protected abstract void initSelection();

	protected abstract boolean getListViewDefaultChecked();

	protected abstract void warnNoEntriesFound();

	protected abstract ILabelProvider getLabelProvider();

	protected void makeActions() {
		// the search view has no actions of its own
	}

	/**
	 * Makes the results tree; selecting a result shows its details.
	 */
	protected void createTreeControl(boolean multiSelection) {
		_viewer = new TreeViewer(_resultsComposite, SWT.BORDER | (multiSelection ? SWT.MULTI : SWT.SINGLE));
		_viewer.setContentProvider(new TreeNodeContentProvider());
		_viewer.setLabelProvider(getLabelProvider());
		_viewer.addSelectionChangedListener(event -> {
			// Only the first selected node is shown, even with multi-selection.
			TreeNode node = (TreeNode) event.getStructuredSelection().getFirstElement();
			// The string node for other jumplets holds no result, so selecting it leaves the pane
			// as it was.
			if (node != null && node.getValue() instanceof JumpRepositoryAbstractSearchResult) {
				// issueChild is true only for a jumplet under an issue node; the parent link comes
				// from createNode.
				showDetails((JumpRepositoryAbstractSearchResult) node.getValue(),
						node.getParent() != null && node.getParent().getValue() instanceof JumpRepositoryIssueSearchResult);
			}
		});
	}

	/**
	 * Each issue becomes a top node with its jumplets as children; the other jumplets go under one
	 * string node.
	 */
	public void updateSearchResults(List<JumpRepositoryAbstractSearchResult> searchResults) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		List<JumpRepositoryAbstractSearchResult> otherJumplets = new ArrayList<JumpRepositoryAbstractSearchResult>();
		// Example: an issue A holding jumplet j1, then a jumplet j2 whose issue was not fed, give
		// the top nodes A with child j1 and "Jumplets" with child j2.
		for (JumpRepositoryAbstractSearchResult result : searchResults) {
			if (result instanceof JumpRepositoryIssueSearchResult) {
				nodes.add(createNode(result, ((JumpRepositoryIssueSearchResult) result).getJumplets()));
			} else {
				otherJumplets.add(result);
			}
		}
		if (!otherJumplets.isEmpty()) {
			// Added after all the issues, so it is always the last top node.
			nodes.add(createNode(OTHER_JUMPLETS, otherJumplets));
		}
		_viewer.setInput(nodes.toArray(new TreeNode[0]));
		// The warning comes after the input is set, so the tree is already empty when it shows.
		if (searchResults.isEmpty()) {
			warnNoEntriesFound();
		}
	}

	private static TreeNode createNode(Object value, List<? extends JumpRepositoryAbstractSearchResult> children) {
		TreeNode node = new TreeNode(value);
		TreeNode[] childNodes = new TreeNode[children.size()];
		for (int i = 0; i < childNodes.length; i++) {
			childNodes[i] = new TreeNode(children.get(i));
			// Each child links to its parent, so the selection listener can tell issue children
			// apart.
			childNodes[i].setParent(node);
		}
		// An issue with no jumplets gets an empty array and shows no children.
		node.setChildren(childNodes);
		return node;
	}

	/**
	 * Writes the result's fields into the details pane; returns whether they were shown.
	 */
	protected boolean showDetails(JumpRepositoryAbstractSearchResult searchResult, boolean issueChild) {
		// Unset fields print as "null", and the events print as the set of types, such as [CREATE,
		// UPDATE].
		_details.setText(String.format("%s%nId: %s%nApplication: %s%nReference device: %s%nTarget device: %s%nTime: %s%nEvents: %s",
				searchResult.getName(), searchResult.getId(), searchResult.getApplication(),
				searchResult.getReferenceDeviceId(), searchResult.getTargetDeviceId(), searchResult.getTime(),
				searchResult.getPushEventTypes()));
		return true;
	}

	protected void clearDetailsPane() {
		_details.setText("");
	}

	protected void enablePanes() {
		setPanesEnabled(true);
	}

	protected void disablePanes() {
		setPanesEnabled(false);
	}

	/**
	 * The tree and the details pane are switched together.
	 */
	private void setPanesEnabled(boolean enabled) {
		_viewer.getControl().setEnabled(enabled);
		_details.setEnabled(enabled);
	}

	protected void setNullViewerInput() {
		_viewer.setInput(null);
	}

	public StructuredViewer getViewer() {
		return _viewer;
	}

	@Override
	public void setFocus() {
		_viewer.getControl().setFocus();
	}
}
