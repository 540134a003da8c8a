package pl.dortanex.mpos.mobile.payment.interfaces;

import pl.dortanex.mpos.tms.api.POSRemoteKeyInjectionRequest;
import pl.dortanex.mpos.tms.api.POSRemoteKeyInjectionResponse;

/**
 * Remote key injection; the call blocks until the host answers.
 */
public interface RKIHostCommunication {

    POSRemoteKeyInjectionResponse sendRemoteKeyInjectionRequest(POSRemoteKeyInjectionRequest request);
}
