package com.bralatro.jump.push.ui.views;

import com.bralatro.jump.common.ui.utils.JumpCommonUIImageUtils;
import com.bralatro.jump.common.ui.utils.JumpCommonUIMessageUtils;
import com.bralatro.jump.push.ui.IPushUIPluginConstants;
import com.bralatro.jump.push.ui.JumpPushUIPlugin;
import com.bralatro.jump.push.ui.jobs.RequestFeedJob;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryAbstractSearchResult;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryIssueSearchResult;
import com.bralatro.jump.repository.ui.JumpRepositoryUIPlugin;
import com.bralatro.jump.repository.ui.views.search.JumpRepositorySearchView;
import com.bralatro.jump.user.core.security.JumpUserPermissionsManager.JumpUserPermission;
import com.bralatro.jump.user.ui.JumpUserUIPermissionsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * JUMP UI Push Explorer.
 */
public class PushExplorer extends JumpRepositorySearchView implements IPushUIPluginConstants {

  /**
   * View opened by the error indicator action so the user can inspect the push errors that were
   * logged.
   */
  private static final String ERROR_LOG_VIEW_ID = "org.eclipse.pde.runtime.LogView";

  /**
   * View ID of the push explorer.
   */
  static final String PUSH_EXPLORER_VIEW_ID = "com.bralatro.jump.repository.push.ui.pushExplorer";

  private Label _message;

  private Action _errorIndicatorAction;

  private IPartListener2 _partListener;


  public PushExplorer() {
    // This view does not show the relevance column inherited from the search view.
    showRelevance = false;
  }

  @Override
  protected void createUserInputSection(Composite parent) {
    // nothing to do
  }

  @Override
  protected int getResultsCompositeMargin() {
    return 5;
  }

  @Override
  public void createPartControl(Composite parent) {
    // The base controls must exist before the panes can be enabled or disabled below.
    super.createPartControl(parent);
    if (JumpUserUIPermissionsManager.userHasPermission(JumpUserPermission.USER_PERMISSION_VIEW_PUSH_EXPLORER)) {
      enablePanes();
      // A delay of 0 fetches the feed as soon as the view opens, but only for users with
      // permission to view it.
      RequestFeedJob.scheduleNewJob(this, 0L);
    } else {
      disablePanes();
      String msg = JumpPushUIPlugin.getDefault().getResourceBundleString(PushExplorer.class, "permission");
      getViewSite().getActionBars().getStatusLineManager().setMessage(msg);
      // Without permission, the toolbar is emptied so refresh, subscription and clear actions
      // cannot be run.
      getViewSite().getActionBars().getToolBarManager().removeAll();

      Composite main = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      layout.numColumns = 1;
      main.setLayout(layout);

      _message = new Label(main, SWT.NONE);
      _message.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
      _message.setText(msg);
    }
  }

  @Override
  protected void refreshTop() {
    // nothing to do
  }

  @Override
  protected void initResultControl() {
    createTreeControl(false);
    setNullViewerInput();
    // This listener shows a push error that occurred while the view was hidden, once the view
    // becomes visible or active.
    getSite().getPage().addPartListener(_partListener = new IPartListener2() {
      public void partBroughtToTop(IWorkbenchPartReference partRef) {
        // nothing to do
      }

      public void partClosed(IWorkbenchPartReference partRef) {
        // nothing to do
      }

      public void partDeactivated(IWorkbenchPartReference partRef) {
        // nothing to do
      }

      public void partHidden(IWorkbenchPartReference partRef) {
        // nothing to do
      }

      public void partInputChanged(IWorkbenchPartReference partRef) {
        // nothing to do
      }

      public void partOpened(IWorkbenchPartReference partRef) {
        // nothing to do
      }

      public void partVisible(IWorkbenchPartReference partRef) {
        // Becoming visible is handled like activation, so a pending error appears in either case.
        partActivated(partRef);
      }

      public void partActivated(IWorkbenchPartReference partRef) {
        // An enabled indicator means an error is still waiting to be shown. It is disabled right
        // after the dialog so the same error is shown only once.
        if (isPushExplorer(partRef) && _errorIndicatorAction.isEnabled()) {
          JumpCommonUIMessageUtils.openError(JumpPushUIPlugin.getDefault(), PushExplorer.class, "pushErrorOccured");
          _errorIndicatorAction.setEnabled(false);
        }
      }
    });
  }

  private boolean isPushExplorer(IWorkbenchPartReference partRef) {
    // Passing false avoids restoring a part just to compare it; an unrestored part is never this
    // view.
    if (partRef.getPart(false) == this) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected boolean getListViewDefaultChecked() {
    return false;
  }

  @Override
  protected void makeActions() {
    super.makeActions();

    // Inside the anonymous actions, this refers to the Action, so the view is captured here.
    final PushExplorer pushExplorer = this;
    toolbarActions.add(new Action(JumpPushUIPlugin.getDefault().getResourceBundleString(PushExplorer.class,
        "refreshFeed.toolTip"), JumpCommonUIImageUtils.getImageDescriptor(this.getClass(), ICON_PUSH_REFRESH)) {

      @Override
      public void run() {
        RequestFeedJob.scheduleNewJob(pushExplorer, 0L);
        clearDetailsPane();
        // The refresh keeps the expanded nodes, so the user's tree state survives a manual
        // refresh.
        refreshViewer();
      }
    });

    _errorIndicatorAction = new Action(JumpPushUIPlugin.getDefault().getResourceBundleString(PushExplorer.class,
        "errorIndicator.toolTip"), JumpCommonUIImageUtils.getImageDescriptor(this.getClass(),
        ICON_PUSH_ERROR)) {

      @Override
      public void run() {
        // The indicator is cleared before the log view opens, so it stays cleared even if the view
        // fails to open.
        _errorIndicatorAction.setEnabled(false);
        try {
          IWorkbenchPage page = JumpRepositoryUIPlugin.getActiveWorkbenchPage();
          if (page != null) {
            page.showView(ERROR_LOG_VIEW_ID);
          }
        } catch (PartInitException e) {
          // ignored
        }
      }
    };
    // The indicator starts off and is enabled only by setErrorIndicatorActionEnabled while the
    // view is hidden.
    _errorIndicatorAction.setEnabled(false);
    toolbarActions.add(_errorIndicatorAction);

    toolbarActions.add(new Action(JumpPushUIPlugin.getDefault().getResourceBundleString(PushExplorer.class,
        "managePushSubscriptions.toolTip"), JumpCommonUIImageUtils.getImageDescriptor(this.getClass(),
        ICON_PUSH_SUBSCRIPTIONS)) {

      @Override
      public void run() {
        // This opens the push preference page. The array limits the dialog to the general page and
        // the push page.
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(getSite().getShell(),
            JUMP_PUSH_SUBCRIPTIONS_PREF_ID, new String[] {"com.bralatro.jumpdesktop.ui.preferences.pages.JumpPreferencePage", JUMP_PUSH_SUBCRIPTIONS_PREF_ID}, null);
        dialog.open();
      }
    });

    toolbarActions.add(new ClearFeedAction());

  }

  private class ClearFeedAction extends Action {

    ClearFeedAction() {
      super(JumpPushUIPlugin.getDefault().getResourceBundleString(PushExplorer.class, "clearFeeds.toolTip"), JumpCommonUIImageUtils.getImageDescriptor(PushExplorer.class, ICON_CLEAR_FEED));
    }

    @Override
    public void run() {
      Preferences prefs = JumpPushUIPlugin.getDefault().getPluginPreferences();
      // The last checked time is copied as the cleared time.
      prefs.setValue("push.request.last.cleared.time", prefs.getLong("push.request.last.checked.time"));
      // Resetting the read ids drops every read marker along with the cleared entries.
      prefs.setToDefault(PREF_READ_SEARCH_RESULT_IDS);
      getViewer().setInput(null);
      clearDetailsPane();
    }
  }

  /**
   * Read ids are kept as one comma-separated preference string, and an id already listed is not
   * added again. For example, "a,b" plus c gives "a,b,c", and "a,b" plus a stays "a,b".
   */
  protected void addToReadIds(JumpRepositoryAbstractSearchResult sr) {
    Preferences prefs = JumpPushUIPlugin.getDefault().getPluginPreferences();
    String currReadIds = prefs.getString(PREF_READ_SEARCH_RESULT_IDS);
    if (currReadIds.length() == 0) {
      prefs.setValue(PREF_READ_SEARCH_RESULT_IDS, sr.getId());
    } else if (currReadIds.length() > 0 && !Arrays.asList(currReadIds.split(",")).contains(sr.getId())) {
      prefs.setValue(PREF_READ_SEARCH_RESULT_IDS, currReadIds + "," + sr.getId());
    }
  }

  @Override
  protected void warnNoEntriesFound() {
    // no warnings
  }

  public void clearErrorIndicator() {
    _errorIndicatorAction.setEnabled(false);
  }

  /**
   * If the view is visible, the error is shown at once. Otherwise the indicator is set so the part
   * listener shows it on activation.
   */
  public void setErrorIndicatorActionEnabled() {
    if (getSite().getPage().isPartVisible(this)) {
      JumpCommonUIMessageUtils.openError(JumpPushUIPlugin.getDefault(),
          PushExplorer.class, "pushErrorOccured");
    } else {
      _errorIndicatorAction.setEnabled(true);
    }
  }

  @Override
  public void dispose() {
    // Pending feed jobs are cancelled so none runs against a disposed view.
    RequestFeedJob.cancelPending();
    getSite().getPage().removePartListener(_partListener);
    super.dispose();
  }

  private void refreshViewer() {
    if (getViewer() instanceof TreeViewer) {
      Collection<String> expandedIds = getExpandedNodes();
      getViewer().refresh();
      setExpandedNodes(expandedIds);
    }
  }

  @Override
  protected boolean showDetails(JumpRepositoryAbstractSearchResult searchResult, boolean issueChild) {
    boolean shown = super.showDetails(searchResult, issueChild);
    // Only results that were actually shown are marked read. The refresh then redraws their labels
    // in the normal font.
    if (shown) {
      addToReadIds(searchResult);
      refreshViewer();
    }
    return shown;
  }

  @Override
  protected void initSelection() {
    // nothing to do
  }

  @Override
  protected ILabelProvider getLabelProvider() {
    return new PushViewLabelProvider();
  }

  @Override
  public void updateSearchResults(List<JumpRepositoryAbstractSearchResult> searchResults) {
    // Expansion is captured by id before the input is replaced, because the new tree nodes would
    // otherwise all start collapsed.
    Collection<String> expandedIds = getExpandedNodes();
    super.updateSearchResults(searchResults);
    setExpandedNodes(expandedIds);
  }

  /**
   * For a JumpRepositoryIssueSearchResult object, the ID of the issue is used to store the
   * expanded state. For a String object, the String value itself is used for its expanded state.
   */
  private Collection<String> getExpandedNodes() {
    Collection<String> expandedIds = new ArrayList<String>();
    if (getViewer() instanceof TreeViewer) {
      Object[] elements = ((TreeViewer) getViewer()).getExpandedElements();
      for (Object element : elements) {
        // Expanded elements are TreeNodes. Values other than issue results and strings are not
        // remembered.
        Object value = ((TreeNode) element).getValue();
        if (value != null) {
          if (value instanceof JumpRepositoryIssueSearchResult) {
            expandedIds.add(((JumpRepositoryIssueSearchResult) value).getId());
          } else if (value instanceof String) {
            expandedIds.add((String) value);
          }
        }
      }
    }
    return expandedIds;
  }

  private void setExpandedNodes(Collection<String> expandedIds) {
    if (getViewer() instanceof TreeViewer) {
      TreeViewer treeViewer = (TreeViewer) getViewer();
      Collection<TreeNode> expandedNodes = new ArrayList<TreeNode>();
      // Only top-level items are checked, so expansion below the first level is not restored.
      for (TreeItem item : treeViewer.getTree().getItems()) {
        TreeNode treeNode = (TreeNode) item.getData();
        Object value = treeNode.getValue();
        if (value != null) {
          if (value instanceof JumpRepositoryIssueSearchResult) {
            JumpRepositoryIssueSearchResult isr = (JumpRepositoryIssueSearchResult) value;
            if (expandedIds.contains(isr.getId())) {
              treeNode.getChildren();
              expandedNodes.add(treeNode);
            }
          } else if (value instanceof String) {
            if (expandedIds.contains(value)) {
              expandedNodes.add(treeNode);
            }
          }
        }
      }
      // This replaces the whole expanded set; nodes not collected here end up collapsed.
      treeViewer.setExpandedElements(expandedNodes.toArray());
    }
  }
}
