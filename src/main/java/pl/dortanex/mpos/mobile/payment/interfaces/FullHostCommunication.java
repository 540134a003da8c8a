/*
 * Joins the five host interfaces; MposApiFactory builds this type.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

public interface FullHostCommunication extends HostCommunication, HostCommunicationRx, HostCommunicationAdmin, UIHostCommunication, RKIHostCommunication {
}
