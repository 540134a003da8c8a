// Stand-in for EventCallback of the maker's utility library of this package, which no registry
// serves.
package pl.dortanex.miura.sdk.util;

/**
 * Receives one kind of event.
 */
public interface EventCallback<T> {

    void triggerEvent(T eventData);
}
