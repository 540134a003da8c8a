// Stand-in for WaitTimeout of the maker's utility library of this package, which no registry
// serves.
package pl.dortanex.miura.sdk.util;

/**
 * Thrown by {@link EventWaiter#await(long, java.util.concurrent.TimeUnit)} when no event came in time.
 */
public class WaitTimeout extends Exception {

    public WaitTimeout(String message) {
        super(message);
    }
}
