/*
 * Passes an EmergencyException straight to the final callback, while every other error goes
 * through the RepeatingCallback handling.
 */
package pl.dortanex.mpos.mobile.payment.api;

import org.joda.time.Duration;

import pl.dortanex.miura.sdk.util.EventCallback;
import pl.dortanex.miura.sdk.util.RepeatingCallback;

class RepeatingCallbackWithEmergencyExit extends RepeatingCallback<Exception> {

    private EventCallback<Exception> next;

    public RepeatingCallbackWithEmergencyExit(EventCallback<Exception> next, EventCallback<Exception> repeatHandler, Integer maxCounter, Duration opertaionTimeout){
        super(next, repeatHandler, maxCounter, opertaionTimeout);
        this.next = next;
    }

    @Override
    public void triggerEvent(Exception eventData) {
        // Emergency errors skip the superclass path that received the counter and timeout.
        if (eventData instanceof EmergencyException) {
            next.triggerEvent(eventData);
        } else {
            super.triggerEvent(eventData);
        }
    }
}
