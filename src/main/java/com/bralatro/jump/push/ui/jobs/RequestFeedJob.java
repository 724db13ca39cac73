/*
 * Polls the repository's push feed in the background and hands the results to a PushExplorer view.
 * scheduleNewJob keeps one static job instance, and each completed run schedules a fresh instance
 * after getPushScheduleDuration, so polling continues as a chain of one-shot jobs. A run fetches
 * results using the service organization, the username and the subscribed channels read from
 * plugin preferences, then passes them to the view. A failure is logged and flagged in the view
 * only once. Until the repository has been tried, the job retries on a short fixed interval.
 */
package com.bralatro.jump.push.ui.jobs;

import com.solviza.coreserv.repository.notification.NotificationChannel;
import com.bralatro.common.service.preference.ServicePreferencePlugin;
import com.bralatro.jump.common.ui.constants.IJumpCommonUIMainConstants;
import com.bralatro.jump.common.ui.preferences.pages.AbstractJumpPropertiesSnippetPreferencePage;
import com.bralatro.jump.push.ui.IPushUIPluginConstants;
import com.bralatro.jump.push.ui.JumpPushUIPlugin;
import com.bralatro.jump.push.ui.views.PushExplorer;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryAbstractSearchResult;
import com.bralatro.jump.repository.ui.JumpRepositoryUIPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.eclipse.ui.progress.UIJob;

public class RequestFeedJob extends Job implements IPushUIPluginConstants {

	private PushExplorer _pushExplorer;
	/**
	 * Set by requestFeed on a successful fetch and read by UpdateSearchResultsJob.
	 */
	private List<JumpRepositoryAbstractSearchResult> _searchResults;
	/**
	 * Resolved when the class loads, so JumpPushUIPlugin.getDefault() must already be set by then.
	 */
	private static final String JOB_NAME = JumpPushUIPlugin.getDefault().getResourceBundleString(
			RequestFeedJob.class, "retrievingFeed.job.name");

	/**
	 * The most recently scheduled job; scheduleNewJob replaces it and cancelPending cancels it.
	 */
	private static RequestFeedJob INSTANCE;
	/**
	 * Static across instances: set by the first successful fetch or by the first failure after
	 * repository initialization. It switches the interval from the 10-second retry to the
	 * preference value and stops further failure reports.
	 */
	private static boolean _repoInitAttempted = false;

	public static void scheduleNewJob(PushExplorer pushExplorer, Long delay) {
		if (RequestFeedJob.INSTANCE != null) {
			// Cancelling the previous job keeps at most one poll pending.
			INSTANCE.cancel();
		}
		RequestFeedJob.INSTANCE = new RequestFeedJob(pushExplorer);
		RequestFeedJob.INSTANCE.addJobChangeListener(new JobChangeAdapter() {
			// The constructor gives the job an empty name, so the label shows only while it runs;
			// run clears it again.
			public void aboutToRun(IJobChangeEvent event) {
				INSTANCE.setName(JOB_NAME);
			}

			public void done(IJobChangeEvent event) {
				// run always returns OK_STATUS, so this fires after every completed run; a job
				// cancelled before it runs reports a cancel status and ends the chain.
				if (event.getResult().isOK()) {
					scheduleNewJob(INSTANCE._pushExplorer,
							getPushScheduleDuration());

					INSTANCE._pushExplorer.clearErrorIndicator();
				}
			}
		});
		IViewSite viewSite = INSTANCE._pushExplorer.getViewSite();
		// With the view's progress service the view shows busy while the job runs, and the true
		// argument asks for the half-busy cursor; without a view site, plain scheduling is used.
		IWorkbenchSiteProgressService siteProgress = viewSite == null ? null
				: viewSite.getAdapter(IWorkbenchSiteProgressService.class);

		if (siteProgress != null) {
			siteProgress.schedule(RequestFeedJob.INSTANCE, delay, true);
		} else {
			RequestFeedJob.INSTANCE.schedule(delay);
		}
	}

	private RequestFeedJob(PushExplorer pushExplorer) {
		super("");

		_pushExplorer = pushExplorer;
	}

	private class UpdateSearchResultsJob extends UIJob {
		public UpdateSearchResultsJob() {
			super(JumpPushUIPlugin.getDefault()
					.getResourceBundleString(RequestFeedJob.class, "updatingResults.job.name"));
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			_pushExplorer.updateSearchResults(_searchResults);

			return Status.OK_STATUS;
		}
	}

	private void clearStatusLine() {
		INSTANCE.setName("");
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		requestFeed(monitor);
		clearStatusLine();

		return Status.OK_STATUS;
	}

	private void requestFeed(IProgressMonitor monitor) {
		
		try {
			_searchResults = JumpRepositoryUIPlugin.getPushOperations().getPushFeed(
							getOrganizationName(),
							getNotificationChannelList(),
							getUsername(),
							JumpPushUIPlugin.getDefault().getPluginPreferences());

			_repoInitAttempted = true;
			
		} catch (Exception e) {
			// Only report the first failure, once repository initialization has been attempted
			if (!_repoInitAttempted &&
					JumpRepositoryUIPlugin.getDefault().hasRepositoryInitializationBeenAttempted()) {
				_repoInitAttempted = true;
				recordException(e);
			}
			
			// The view keeps its previous results; run still returns OK, so the next attempt is
			// rescheduled.
			return;
		}

		// Reached only after a successful fetch, so _searchResults holds the new results.
		new UpdateSearchResultsJob().run(monitor);
	}

	private void recordException(final Exception e) {
		// The UI job logs with the localized message and enables the view's error indicator on the
		// UI thread; the second log below runs at once on this thread with a fixed message.
		UIJob uiJob = new UIJob("") {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {

				JumpPushUIPlugin.printToErrorLog(
						JumpPushUIPlugin.getDefault().getBundle(),
						e,
						JumpPushUIPlugin.getDefault().getResourceBundleString(
								RequestFeedJob.class, "failedFeed.message"));

                _pushExplorer.setErrorIndicatorActionEnabled();
				
				return Status.OK_STATUS;
			}
		};
		
		uiJob.schedule();
		
		JumpPushUIPlugin.printToErrorLog(JumpPushUIPlugin.getDefault().getBundle(), e,
				"Unable to retrieve feed from service");
	}
	
	public static final long getPushScheduleDuration() {
		long timeInMins = JumpPushUIPlugin.getDefault().getPreferenceStore().getLong(PREF_PUSH_SCHEDULE_DURATION);
		
		// Until then the job retries every 10,000 ms, or 10 seconds.
		if (!_repoInitAttempted) {
			return 10000;
		}
		
		// The preference is in minutes, and 0 means unset: 15 gives 15 * 60 * 1000 = 900,000 ms,
		// and unset gives 60 minutes, or 3,600,000 ms.
		return (timeInMins != 0) ? (timeInMins * 60 * 1000) :
				DEFAULT_DURATION_MINS * 60 * 1000;
	}

	private static String getOrganizationName() {
		return ServicePreferencePlugin.getServicePreference()
				.getOrganization();
	}
	
	private static String getUsername() {
		return ServicePreferencePlugin.getServicePreference().getUsername();
	}

	private static List<NotificationChannel> getNotificationChannelList() {
		Preferences prefs =
				JumpPushUIPlugin.getDefault().getPluginPreferences();
		List<NotificationChannel> channels = new ArrayList<NotificationChannel>();
		
		// Each key with the subscription prefix holds one subscription stored as a properties
		// snippet; with no such keys the list is empty.
		for (String prefKey : prefs.propertyNames()) {
			
			if (prefKey.startsWith("._pushSubscriptions.")) {
				
				String value = prefs.getString(prefKey);
				
				try {
					Properties properties = AbstractJumpPropertiesSnippetPreferencePage.getPropertiesFromString(
							value);
					channels.add(getNotificationChannelFromProperties(properties));
					
				} catch (IOException e) {
					// An entry that cannot be parsed is skipped, so the remaining channels are
					// still requested.
					e.printStackTrace();
				}
			}
		}
		
		return channels;
	}

	private static NotificationChannel getNotificationChannelFromProperties(Properties properties) {
		NotificationChannel nc = new NotificationChannel();
		// Indexes 0, 1 and 2 hold the application name, reference device id and target device id,
		// as the preference page writes them; a missing key leaves that field null.
		nc.setApplicationName(
				properties.getProperty(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[0]));
		nc.setReferenceDeviceId(
				properties.getProperty(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[1]));
		nc.setTargetDeviceId(
				properties.getProperty(IJumpCommonUIMainConstants.PUSH_SUBSCRIPTION_COLUMN_KEYS[2]));

		return nc;
	}
	
	public static void cancelPending() {
		// Job.NONE means not scheduled, so only a waiting, sleeping or running job is cancelled.
		if (INSTANCE != null && INSTANCE.getState() != Job.NONE) {
			INSTANCE.cancel();
		}
	}
}
