/*
 * Shared constants for the push UI: the subscription preference page id, preference keys for the
 * refresh interval and read result ids, icon paths, and the fallback refresh interval.
 */
package com.bralatro.jump.push.ui;

public interface IPushUIPluginConstants {

	public static final String JUMP_PUSH_SUBCRIPTIONS_PREF_ID = "com.bralatro.jump.push.ui.jumpPushPreferencePage";

	/**
	 * In minutes; RequestFeedJob multiplies it by 60,000 to get a 3,600,000 ms delay.
	 */
	public static final long DEFAULT_DURATION_MINS = 60;
	public static final String PREF_PUSH_SCHEDULE_DURATION = "push.request.schedule.duration";
	public static final String PREF_READ_SEARCH_RESULT_IDS = "push.read.search.result.ids";
	
	public static final String ICON_PUSH_REFRESH = "/icons-cache/refresh.gif";
	public static final String ICON_PUSH_ERROR = "/icons-cache/feed_error.png";
	
	public static final String ICON_PUSH_SUBSCRIPTIONS = "/icons-cache/subscriptions.gif";
	public static final String ICON_CLEAR_FEED = "/icons-cache/clear.gif";
	
	public static final String ICON_PUSH = "/icons-cache/push_icon.png";
}
