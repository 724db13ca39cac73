package com.bralatro.jump.repository.core.push;

import static com.bralatro.jump.server.RepositoryServer.*;

import com.bralatro.jump.repository.core.search.model.JumpRepositoryAbstractSearchResult;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryAbstractSearchResult.PushEventType;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryIssueSearchResult;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryJumpletSearchResult;
import com.bralatro.jump.server.RepositoryServer;
import com.solviza.coreserv.repository.notification.NotificationChannel;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Preferences;

public class JumpRepositoryPushOperations {

	/**
	 * Asks the repository server for the organisation's events that match a channel and are newer
	 * than the feed was last cleared. The events of one item make one result; a jumplet whose issue
	 * is fed stands among the issue's jumplets, the others in the list beside the issues. The time
	 * of this check is stored as push.request.last.checked.time.
	 */
	public List<JumpRepositoryAbstractSearchResult> getPushFeed(String organization, List<NotificationChannel> channels,
			String username, Preferences prefs) throws IOException {
		long checkedTime = System.currentTimeMillis();
		Map<String, JumpRepositoryIssueSearchResult> issues = new LinkedHashMap<String, JumpRepositoryIssueSearchResult>();
		Map<String, JumpRepositoryJumpletSearchResult> jumplets = new LinkedHashMap<String, JumpRepositoryJumpletSearchResult>();
		Map<String, String> issueOfJumplet = new LinkedHashMap<String, String>();
		for (String[] event : RepositoryServer.getEvents(organization, channels,
				prefs.getLong("push.request.last.cleared.time"))) {
			JumpRepositoryAbstractSearchResult result;
			if ("issue".equals(event[KIND])) {
				result = issues.computeIfAbsent(event[ID], JumpRepositoryIssueSearchResult::new);
			} else {
				result = jumplets.computeIfAbsent(event[ID], JumpRepositoryJumpletSearchResult::new);
				issueOfJumplet.put(event[ID], event[ISSUE]);
			}
			result.addPushEvent(event[NAME], event[APPLICATION], event[REFERENCE_DEVICE], event[TARGET_DEVICE],
					Instant.parse(event[TIME]), PushEventType.valueOf(event[EVENT_TYPE]));
		}
		List<JumpRepositoryAbstractSearchResult> feed = new ArrayList<JumpRepositoryAbstractSearchResult>(issues.values());
		for (JumpRepositoryJumpletSearchResult jumplet : jumplets.values()) {
			JumpRepositoryIssueSearchResult issue = issues.get(issueOfJumplet.get(jumplet.getId()));
			if (issue != null) {
				issue.getJumplets().add(jumplet);
			} else {
				feed.add(jumplet);
			}
		}
		prefs.setValue("push.request.last.checked.time", checkedTime);
		return feed;
	}
}
