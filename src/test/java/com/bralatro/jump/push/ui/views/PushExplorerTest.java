/*
 * Tests the push explorer view against served repository events. Before each test there are two
 * subscriptions: Checkout from pixel-7 to galaxy-s23, and Wallet with any devices. The
 * last-cleared time and the read ids are reset so every matching event counts as new and unread,
 * and the test waits until the tree fills. Private static state of RequestFeedJob is set through
 * reflection to pick the poll delay. Toolbar actions are found by their resource-bundle text.
 */
package com.bralatro.jump.push.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import com.bralatro.jump.push.ui.AllTests;
import com.bralatro.jump.push.ui.IPushUIPluginConstants;
import com.bralatro.jump.push.ui.JumpPushUIPlugin;
import com.bralatro.jump.push.ui.jobs.RequestFeedJob;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryAbstractSearchResult;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PushExplorerTest {

	/**
	 * Columns follow the RepositoryServer constants. The first three events match the Checkout
	 * subscription and the fourth matches Wallet through the wildcards. The last two differ from
	 * Checkout in their reference device or application, so they are filtered out.
	 */
	private static final String[] EVENTS = {
			"2026-12-01T09:00:00Z,Checkout,pixel-7,galaxy-s23,issue,ISS-1,Hidden button,CREATE,",
			"2026-12-01T09:05:00Z,Checkout,pixel-7,galaxy-s23,jumplet,JMP-1,Tap checkout,CREATE,ISS-1",
			"2026-12-02T09:00:00Z,Checkout,pixel-7,galaxy-s23,issue,ISS-1,Hidden button,UPDATE,",
			"2026-12-03T09:00:00Z,Wallet,iphone-15,pixel-7,jumplet,JMP-2,Pay,DELETE,ISS-9",
			"2026-12-03T09:00:00Z,Checkout,iphone-15,galaxy-s23,issue,ISS-3,Other reference device,CREATE,",
			"2026-12-03T09:00:00Z,Loyalty,pixel-7,galaxy-s23,issue,ISS-4,Other application,CREATE," };

	private final Preferences prefs = JumpPushUIPlugin.getDefault().getPluginPreferences();
	private PushExplorer view;

	@Before
	public void openView() throws Exception {
		AllTests.serve(EVENTS);
		AllTests.subscribe("Checkout,pixel-7,galaxy-s23", "Wallet,*,*");
		prefs.setToDefault("push.request.last.cleared.time");
		prefs.setToDefault(IPushUIPluginConstants.PREF_READ_SEARCH_RESULT_IDS);
		view = (PushExplorer) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(PushExplorer.PUSH_EXPLORER_VIEW_ID);
		AllTests.waitFor(() -> tree().getItemCount() > 0);
	}

	@After
	public void closeView() {
		view.getSite().getPage().hideView(view);
	}

	@Test
	public void viewShowsTheSubscribedEventsUnreadInBold() {
		// Both ISS-1 events merge into one node, with JMP-1 under it. The Wallet jumplet's issue
		// ISS-9 is never served, so it goes under a "Jumplets" node.
		assertEquals(Arrays.asList("Hidden button [Tap checkout]", "Jumplets [Pay]"), shown());
		TreeItem issue = tree().getItem(0);
		assertEquals("[CREATE, UPDATE]", ((JumpRepositoryAbstractSearchResult) ((TreeNode) issue.getData()).getValue())
				.getPushEventTypes().toString());
		// Masked with BOLD because the style can carry other bits.
		assertEquals(SWT.BOLD, issue.getFont(0).getFontData()[0].getStyle() & SWT.BOLD);
	}

	@Test
	public void selectingAResultMarksItReadInTheNormalFont() {
		((TreeViewer) view.getViewer()).setSelection(new StructuredSelection(tree().getItem(0).getData()));
		// With a single read result, the stored id list is just "ISS-1".
		assertEquals("ISS-1", prefs.getString(IPushUIPluginConstants.PREF_READ_SEARCH_RESULT_IDS));
		assertEquals(0, tree().getItem(0).getFont(0).getFontData()[0].getStyle() & SWT.BOLD);
	}

	@Test
	public void clearEmptiesTheFeedAndRefreshBringsOnlyLaterEvents() throws Exception {
		action("clearFeeds.toolTip").run();
		// Clearing stores the last checked time as the cleared time, so events up to that point
		// stay hidden.
		assertEquals(prefs.getLong("push.request.last.checked.time"), prefs.getLong("push.request.last.cleared.time"));
		assertEquals(0, tree().getItemCount());
		List<String> events = new ArrayList<String>(Arrays.asList(EVENTS));
		// Stamped with the current time, this event is later than the cleared time, so it is the
		// only one a refresh brings. It has no children, so it shows as "[]".
		events.add(Instant.now() + ",Wallet,galaxy-s23,iphone-15,issue,ISS-5,Card missing,CREATE,");
		AllTests.serve(events.toArray(new String[0]));
		action("refreshFeed.toolTip").run();
		AllTests.waitFor(() -> tree().getItemCount() > 0);
		assertEquals(Arrays.asList("Card missing []"), shown());
	}

	@Test
	public void pollDelayIsTenSecondsUntilTheRepositoryWasTriedThenTheStoredMinutes() throws Exception {
		setRepositoryTried(false);
		// Before any repository attempt the delay is 10 s.
		assertEquals(10000, RequestFeedJob.getPushScheduleDuration());
		setRepositoryTried(true);
		JumpPushUIPlugin.getDefault().getPreferenceStore().setValue(IPushUIPluginConstants.PREF_PUSH_SCHEDULE_DURATION, 15);
		// 15 minutes times 60 000 ms gives 900 000 ms.
		assertEquals(900000, RequestFeedJob.getPushScheduleDuration());
		JumpPushUIPlugin.getDefault().getPreferenceStore().setValue(IPushUIPluginConstants.PREF_PUSH_SCHEDULE_DURATION, 0);
		// A stored 0 gives 3 600 000 ms, one hour.
		assertEquals(3600000, RequestFeedJob.getPushScheduleDuration());
	}

	@Test
	public void aFailedFetchWhileHiddenLightsTheIndicatorOnceAndItOpensTheErrorLog() throws Exception {
		IWorkbenchPage page = view.getSite().getPage();
		// Bringing another view forward hides the explorer while its fetch fails.
		page.showView("org.eclipse.ui.views.TaskList");
		setRepositoryTried(false);
		// No folder exists for organisation "unknown", so each fetch fails with an IOException.
		System.setProperty("jump.organization", "unknown");
		AtomicInteger logged = new AtomicInteger();
		ILogListener log = (status, plugin) -> logged.addAndGet(status.getMessage().contains("retrieve") ? 1 : 0);
		IAction indicator = action("errorIndicator.toolTip");
		Platform.addLogListener(log);
		try {
			// Delay 0 runs the fetch at once.
			RequestFeedJob.scheduleNewJob(view, 0L);
			AllTests.waitFor(indicator::isEnabled);
			// Running the indicator opens the error log and turns the indicator off.
			indicator.run();
			assertNotNull(page.findView("org.eclipse.pde.runtime.LogView"));
			// This second failure is logged but must not light the indicator again.
			RequestFeedJob.scheduleNewJob(view, 0L);
			long end = System.currentTimeMillis() + 2000;
			AllTests.waitFor(() -> System.currentTimeMillis() > end);
		} finally {
			Platform.removeLogListener(log);
		}
		assertFalse(indicator.isEnabled());
		// Each failed fetch logs once, so the count is two.
		assertEquals(2, logged.get());
	}

	@Test
	public void closingTheViewReleasesItsTitleImageAndTheViewItself() throws Exception {
		PushExplorer closedView = view;
		Image title = view.getTitleImage();
		closeView();
		// Closing the view replaces its title image, so the old image is no longer the view's
		// title image.
		assertNotSame(title, closedView.getTitleImage());
		WeakReference<PushExplorer> closed = new WeakReference<PushExplorer>(closedView);
		closedView = null;
		// Reopened so that the After method has a view to hide.
		openView();
		AllTests.waitFor(() -> {
			// A collection is requested on each poll until the closed view is gone, for up to 20
			// s.
			System.gc();
			return closed.get() == null;
		});
	}

	private void setRepositoryTried(boolean tried) throws Exception {
		Field field = RequestFeedJob.class.getDeclaredField("_repoInitAttempted");
		field.setAccessible(true);
		// The field is static, so no instance is passed.
		field.set(null, tried);
	}

	private IAction action(String key) {
		String text = JumpPushUIPlugin.getDefault().getResourceBundleString(PushExplorer.class, key);
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			// Every toolbar item is cast to ActionContributionItem. If no action's text matches,
			// an AssertionError naming the key is thrown.
			if (((ActionContributionItem) item).getAction().getText().equals(text)) {
				return ((ActionContributionItem) item).getAction();
			}
		}
		throw new AssertionError(key);
	}

	private Tree tree() {
		return ((TreeViewer) view.getViewer()).getTree();
	}

	/**
	 * Each top node as "label [child labels]".
	 */
	private List<String> shown() {
		((TreeViewer) view.getViewer()).expandAll();
		List<String> shown = new ArrayList<String>();
		for (TreeItem item : tree().getItems()) {
			List<String> children = new ArrayList<String>();
			for (TreeItem child : item.getItems()) {
				children.add(child.getText());
			}
			// List.toString writes the children as "[a, b]", so a childless node reads "label []".
			shown.add(item.getText() + " " + children);
		}
		return shown;
	}
}
