/*
 * Orders cached devices online first by comparing the arguments in reverse: for an online a and an
 * offline b, compareValues(false, true) is negative, so a sorts ahead.
 */
package app.ui.files;

import com.pritabex.app.data.db.CachedDevice;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class DeviceOnlineComparator<T> implements Comparator<T> {
    @Override // java.util.Comparator
    public final int compare(T t, T t2) {
        return ComparisonsKt.compareValues(Boolean.valueOf(((CachedDevice) t2).isOnline()), Boolean.valueOf(((CachedDevice) t).isOnline()));
    }
}
