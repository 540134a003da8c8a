/*
 * Forwards each message handed over by a Retrofit RestAdapter to an SLF4J logger, choosing the log
 * level from the mode fixed at construction.
 */
package pl.dortanex.mpos.tms.api.rest.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;

public class SimpleRestAdapterLoggerImpl implements RestAdapter.Log {
    private static final Logger log = LoggerFactory.getLogger(SimpleRestAdapterLoggerImpl.class);
    private final HostCommunicationLogMode hostCommunicationLogMode;

    public SimpleRestAdapterLoggerImpl(HostCommunicationLogMode hostCommunicationLogMode) {
        this.hostCommunicationLogMode = hostCommunicationLogMode;
    }

    @Override
    public void log(String message) {
        // DEFAULT writes at info so host traffic shows up in normal logs, while DEBUG writes at
        // debug.
        switch (hostCommunicationLogMode) {
            case DEFAULT :
                log.info(message);
                break;
            case DEBUG :
                log.debug(message);
                break;
            // Any other mode constant also falls back to debug.
            default:
                log.debug(message);
                break;
        }
    }
}
