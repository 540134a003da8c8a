// Stand-in for EventWaiter of the maker's utility library of this package, which no registry
// serves.
package pl.dortanex.miura.sdk.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets one thread wait for an event raised on another. The first event is kept, so an event raised
 * before {@link #await(long, TimeUnit)} is not lost; later events are ignored.
 */
public class EventWaiter<T> implements EventCallback<T> {

    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile T value;

    @Override
    public synchronized void triggerEvent(T eventData) {
        if (latch.getCount() > 0) {
            value = eventData;
            latch.countDown();
        }
    }

    /**
     * Blocks until the event is raised and returns its data.
     */
    public T await(long timeout, TimeUnit unit) throws InterruptedException, WaitTimeout {
        if (!latch.await(timeout, unit)) {
            throw new WaitTimeout("No event within " + timeout + " " + unit);
        }
        return value;
    }
}
