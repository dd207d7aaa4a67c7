/*
 * Holds a fixed, read-only list of four extra keys, in order: notification destination, event
 * type, event id and files tab.
 */
package app.startup;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class NotificationExtras {

	public static final List<String> EXTRA_KEYS;

	static {
		EXTRA_KEYS = CollectionsKt.listOf("com.pritabex.app.extra.NOTIFICATION_DESTINATION", "com.pritabex.app.extra.NOTIFICATION_EVENT_TYPE", "com.pritabex.app.extra.NOTIFICATION_EVENT_ID", "com.pritabex.app.extra.FILES_TAB");
	}

}
