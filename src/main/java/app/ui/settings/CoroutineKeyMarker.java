/*
 * Marker type with no members that implements the coroutine context key interface.
 */
package app.ui.settings;

import kotlin.coroutines.CoroutineContext;

public final class CoroutineKeyMarker implements CoroutineContext.Key {}
