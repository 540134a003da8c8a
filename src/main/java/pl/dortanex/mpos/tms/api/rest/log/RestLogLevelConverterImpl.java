package pl.dortanex.mpos.tms.api.rest.log;

import retrofit.RestAdapter;

/**
 * DEFAULT logs only the request line and the status, which carry no card data or credentials;
 * DEBUG logs whole requests and answers.
 */
public class RestLogLevelConverterImpl implements RestLogLevelConverter {

    @Override
    public RestAdapter.LogLevel getLogLevel(HostCommunicationLogMode hostCommunicationLogMode) {
        return hostCommunicationLogMode == HostCommunicationLogMode.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.BASIC;
    }
}
