// Stand-in for RepeatingCallback of the maker's utility library of this package, which no registry
// serves.
package pl.dortanex.miura.sdk.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.Duration;

/**
 * Retries an operation on failure. Each event counts as one failed attempt: while fewer than
 * maxCounter attempts have failed, the operation timeout has not passed since construction and
 * {@link #cancel()} was not called, the event goes to repeatHandler, which starts the next attempt;
 * otherwise it goes to next as the final result.
 */
public class RepeatingCallback<T> implements EventCallback<T> {

    private final EventCallback<T> next;
    private final EventCallback<T> repeatHandler;
    private final int maxCounter;
    private final long deadline;
    private final AtomicInteger failures = new AtomicInteger();
    private volatile boolean cancelled;

    public RepeatingCallback(EventCallback<T> next, EventCallback<T> repeatHandler, Integer maxCounter, Duration operationTimeout) {
        this.next = next;
        this.repeatHandler = repeatHandler;
        this.maxCounter = maxCounter;
        this.deadline = System.currentTimeMillis() + operationTimeout.getMillis();
    }

    @Override
    public void triggerEvent(T eventData) {
        if (!cancelled && failures.incrementAndGet() < maxCounter && System.currentTimeMillis() < deadline) {
            repeatHandler.triggerEvent(eventData);
        } else {
            next.triggerEvent(eventData);
        }
    }

    /**
     * No further attempts are started; the next event goes to next.
     */
    public void cancel() {
        cancelled = true;
    }
}
