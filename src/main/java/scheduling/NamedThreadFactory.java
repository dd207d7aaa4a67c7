/*
 * Creates threads from the platform default factory. Each thread runs its task wrapped in a
 * TaskRunner that also receives this factory, and is named from a prefix and a per-factory
 * counter.
 */
package scheduling;

import android.os.StrictMode;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import app.tasks.TaskRunner;

public final class NamedThreadFactory implements ThreadFactory {
    public final String namePrefix;
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;
    public final AtomicLong threadCounter = new AtomicLong();
    public static final ThreadFactory DEFAULT_FACTORY = Executors.defaultThreadFactory();

    public NamedThreadFactory(String namePrefix, int priority, StrictMode.ThreadPolicy threadPolicy) {
        this.namePrefix = namePrefix;
        this.priority = priority;
        this.threadPolicy = threadPolicy;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // Passing the factory gives the wrapper access to its fields; newThread itself sets
        // neither the priority nor the thread policy.
        TaskRunner task = new TaskRunner(2, this, r);
        Thread thread = DEFAULT_FACTORY.newThread(task);
        var id = threadCounter.getAndIncrement();
        // Locale.ROOT keeps the number format independent of the device locale. Numbering starts
        // at 0, so prefix Bg gives Bg Thread #0, then Bg Thread #1.
        thread.setName(String.format(Locale.ROOT, "%s Thread #%d", namePrefix, id));
        return thread;
    }
}
